// Stand-in for Mapbox telemetry (published only as an AAR; a service that is not rebuilt here): one instance
// that sends nothing.
package com.mapbox.services.android.telemetry;

import android.content.Context;

import com.mapbox.services.android.telemetry.location.LocationEngine;

public class MapboxTelemetry {
    private static MapboxTelemetry instance;

    public static synchronized MapboxTelemetry getInstance() {
        if (instance == null) {
            instance = new MapboxTelemetry();
        }
        return instance;
    }

    /**
     * Empty; Mapbox's initialize starts collecting and sending telemetry events.
     */
    public void initialize(Context context, String accessToken, String userAgent, LocationEngine locationEngine) {
    }
}
