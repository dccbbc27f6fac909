// Stand-in for the crash-reporting service's entry point (Fabric.with): a service that is not rebuilt here;
// it only records that the app started it.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class Fabric {

    /**
     * Only logs; Fabric's with starts the kit.
     */
    public static void with(Context context, Crashlytics kit) {
        Log.d("Fabric", "crash reporting started for " + context.getClass().getSimpleName());
    }
}
