package com.mapbox.mapboxsdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.mapbox.mapboxsdk.net.ConnectivityReceiver;

public final class b_2 {

  private static b_2 a;
  private Context b;
  private String c;
  private Boolean d;

  /**
   * Only the first call builds the instance; later calls ignore their context and token. Keeping
   * the application context stops the singleton from holding an Activity alive.
   */
  public static synchronized b_2 a(@NonNull Context context, @NonNull String accessToken) {
    if (a == null) {
      context = context.getApplicationContext();
      a = new b_2(context, accessToken);

      com.mapbox.services.android.telemetry.e.b_2 mapboxTelemetry = new com.mapbox.mapboxsdk.c.a_2(context);
      mapboxTelemetry.a(0);
      com.mapbox.services.android.telemetry.c_2.a().a(context, accessToken, "MapboxEventsAndroid/5.0.2", mapboxTelemetry);

      ConnectivityReceiver.instance(context);
    }
    return a;
  }


  b_2(@NonNull Context context, @NonNull String accessToken) {
    this.b = context;
    this.c = accessToken;
  }

  /**
   * This throws before returning a malformed token. It needs the instance from a(Context, String),
   * or `a` is null.
   */
  public static String a() {
    d();
    return a.c;
  }

  // the access token must start with "pk." or "sk."
  private static void d() throws com.mapbox.mapboxsdk.exceptions.InvalidAccessTokenException {
    String accessToken = a.c;
    // The prefix check is case-insensitive, so "PK.abc" passes. A null or empty token fails.
    if (TextUtils.isEmpty(accessToken) || !(accessToken.toLowerCase(com.mapbox.mapboxsdk.constants.MapboxConstants.MAPBOX_LOCALE).startsWith("pk.")
      || accessToken.toLowerCase(com.mapbox.mapboxsdk.constants.MapboxConstants.MAPBOX_LOCALE).startsWith("sk."))) {
      throw new com.mapbox.mapboxsdk.exceptions.InvalidAccessTokenException();
    }
  }

  public static Context b() {
    return a.b;
  }

  /**
   * Passing null clears the override, so c() goes back to checking the live network.
   */
  public static synchronized void a(Boolean override) {
    a.d = override;
  }

  public static synchronized Boolean c() {
    Boolean connected;
    if (a.d != null) {
      // explicitly set override
      connected = a.d;
    } else {
      // Getting Connectivity status
      ConnectivityManager cm = (ConnectivityManager) a.b.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
      // With no active network, the result is false.
      connected = activeNetwork != null && activeNetwork.isConnected();
    }
    return connected;
  }
}
