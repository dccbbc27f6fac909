// Stand-in for the Mapbox SDK's location source (its engine base class ships only as an AAR).
package com.mapbox.mapboxsdk.c;

import android.content.Context;

import com.mapbox.services.android.telemetry.e.b_2;

public class a_2 extends b_2 {
    public a_2(Context context) {
    }
}
