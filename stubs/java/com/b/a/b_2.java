// Stand-in for the crash-reporting kit (Crashlytics) handed to b.a.a.a.d_2: a service that is not rebuilt here.
package com.b.a;

public class b_2 {
}
