// Stand-in for the Mapbox SDK's location source (its engine base class ships only as an AAR).
package com.mapbox.mapboxsdk.location;

import android.content.Context;

import com.mapbox.services.android.telemetry.location.LocationEngine;

public class LocationSource extends LocationEngine {
    public LocationSource(Context context) {
    }
}
