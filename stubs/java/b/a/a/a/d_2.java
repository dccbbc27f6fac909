// Stand-in for the crash-reporting service's entry point (Fabric.with): a service that is not rebuilt here;
// it only records that the app started it.
package b.a.a.a;

import android.content.Context;
import android.util.Log;

public class d_2 {

    public static void a(Context context, com.b.a.b_2 kit) {
        Log.d("Fabric", "crash reporting started for " + context.getClass().getSimpleName());
    }
}
