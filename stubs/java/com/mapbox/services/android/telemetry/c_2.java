// Stand-in for Mapbox telemetry (published only as an AAR; a service that is not rebuilt here): one instance
// that sends nothing.
package com.mapbox.services.android.telemetry;

import android.content.Context;

import com.mapbox.services.android.telemetry.e.b_2;

public class c_2 {
    private static c_2 instance;

    public static synchronized c_2 a() {
        if (instance == null) {
            instance = new c_2();
        }
        return instance;
    }

    /** initialize. */
    public void a(Context context, String accessToken, String userAgent, b_2 locationEngine) {
    }
}
