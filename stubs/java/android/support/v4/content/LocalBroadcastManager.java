// Stand-in for the support library's LocalBroadcastManager (published only as an AAR): one per process.
package android.support.v4.content;

import android.content.Context;

public class LocalBroadcastManager {
    private static LocalBroadcastManager instance;

    private LocalBroadcastManager() {
    }

    /**
     * The context is ignored, unlike the support library, which keeps the application context.
     */
    public static synchronized LocalBroadcastManager getInstance(Context context) {
        if (instance == null) {
            instance = new LocalBroadcastManager();
        }
        return instance;
    }
}
