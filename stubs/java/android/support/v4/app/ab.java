// Stand-in for a support library type (published only as an AAR) that the app names only as a field type.
package android.support.v4.app;

public class ab {
}
