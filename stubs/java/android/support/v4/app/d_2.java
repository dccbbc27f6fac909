// Stand-in for the support library's ActivityCompat (published only as an AAR), over the framework Activity.
package android.support.v4.app;

import android.app.Activity;

public class d_2 {

    /** shouldShowRequestPermissionRationale. */
    public static boolean a(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    /** requestPermissions. */
    public static void a(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
