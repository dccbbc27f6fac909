// Stand-in for the support library's Fragment (published only as an AAR): the framework Fragment.
package android.support.v4.app;

public class Fragment extends android.app.Fragment {
}
