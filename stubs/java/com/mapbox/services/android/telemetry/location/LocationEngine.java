// Stand-in for Mapbox telemetry's location engine (published only as an AAR).
package com.mapbox.services.android.telemetry.location;

public abstract class LocationEngine {
    /**
     * Ignores it; Mapbox's engine stores the priority.
     */
    public void setPriority(int priority) {
    }
}
