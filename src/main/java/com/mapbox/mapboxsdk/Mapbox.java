/*
 * Holds one process-wide instance with the application context, the access token and an optional
 * connectivity override. getInstance must run first. It builds the instance and, only that once,
 * starts telemetry with a location engine and sets up the connectivity receiver. The static
 * getters then read that instance.
 */
package com.mapbox.mapboxsdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.mapbox.mapboxsdk.constants.MapboxConstants;
import com.mapbox.mapboxsdk.exceptions.InvalidAccessTokenException;
import com.mapbox.mapboxsdk.location.LocationSource;
import com.mapbox.mapboxsdk.net.ConnectivityReceiver;
import com.mapbox.services.android.telemetry.MapboxTelemetry;
import com.mapbox.services.android.telemetry.location.LocationEngine;

public final class Mapbox {

  private static Mapbox INSTANCE;
  private Context context;
  private String accessToken;
  private Boolean connected;

  /**
   * Only the first call builds the instance; later calls ignore their context and token. Keeping
   * the application context stops the singleton from holding an Activity alive.
   */
  public static synchronized Mapbox getInstance(@NonNull Context context, @NonNull String accessToken) {
    if (INSTANCE == null) {
      context = context.getApplicationContext();
      INSTANCE = new Mapbox(context, accessToken);

      LocationEngine locationEngine = new LocationSource(context);
      locationEngine.setPriority(0);
      // Runs only with the first token, so telemetry keeps it even if later calls pass another
      // one.
      MapboxTelemetry.getInstance().initialize(context, accessToken, "MapboxEventsAndroid/5.0.2", locationEngine);

      ConnectivityReceiver.instance(context);
    }
    return INSTANCE;
  }


  /**
   * Package-private, so code outside this package gets an instance only through getInstance.
   */
  Mapbox(@NonNull Context context, @NonNull String accessToken) {
    this.context = context;
    this.accessToken = accessToken;
  }

  /**
   * This throws before returning a malformed token. It needs the instance from getInstance, or
   * INSTANCE is null.
   */
  public static String getAccessToken() {
    validateAccessToken();
    return INSTANCE.accessToken;
  }

  // the access token must start with "pk." or "sk."
  private static void validateAccessToken() throws InvalidAccessTokenException {
    String accessToken = INSTANCE.accessToken;
    // The prefix check is case-insensitive, so "PK.abc" passes. A null or empty token fails.
    if (TextUtils.isEmpty(accessToken) || !(accessToken.toLowerCase(MapboxConstants.MAPBOX_LOCALE).startsWith("pk.")
      || accessToken.toLowerCase(MapboxConstants.MAPBOX_LOCALE).startsWith("sk."))) {
      throw new InvalidAccessTokenException();
    }
  }

  /**
   * This is the application context stored by getInstance, never an Activity.
   */
  public static Context getApplicationContext() {
    return INSTANCE.context;
  }

  /**
   * Passing null clears the override, so isConnected() goes back to checking the live network.
   */
  public static synchronized void setConnected(Boolean connected) {
    // Synchronized like isConnected, so a reader sees either the old override or the new one.
    INSTANCE.connected = connected;
  }

  public static synchronized Boolean isConnected() {
    Boolean connected;
    // For example, after setConnected(false) this returns false even while a network is up; after
    // setConnected(null) it asks the ConnectivityManager again.
    if (INSTANCE.connected != null) {
      // explicitly set override
      connected = INSTANCE.connected;
    } else {
      // Getting Connectivity status
      ConnectivityManager cm = (ConnectivityManager) INSTANCE.context.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
      // With no active network, the result is false.
      connected = activeNetwork != null && activeNetwork.isConnected();
    }
    // Never null here, since both branches assign a value.
    return connected;
  }
}
