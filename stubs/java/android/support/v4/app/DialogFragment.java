// Stand-in for the support library's DialogFragment (published only as an AAR): the framework DialogFragment.
package android.support.v4.app;

public class DialogFragment extends android.app.DialogFragment {
}
