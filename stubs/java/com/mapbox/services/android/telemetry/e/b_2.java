// Stand-in for Mapbox telemetry's location engine (published only as an AAR): keeps its priority.
package com.mapbox.services.android.telemetry.e;

public abstract class b_2 {
    protected int priority;

    /** setPriority. */
    public void a(int priority) {
        this.priority = priority;
    }
}
