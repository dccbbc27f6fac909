// Stand-in for Mapbox telemetry's location engine (published only as an AAR).
package com.mapbox.services.android.telemetry.e;

public abstract class b_2 {
    /** setPriority. */
    public void a(int priority) {
    }
}
