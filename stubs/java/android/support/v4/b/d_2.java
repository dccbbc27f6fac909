// Stand-in for the support library's ContextCompat (published only as an AAR), over the framework Context.
package android.support.v4.b;

import android.content.Context;

public class d_2 {

    /** checkSelfPermission. */
    public static int b(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
