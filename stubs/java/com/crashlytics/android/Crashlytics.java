// Stand-in for the crash-reporting kit (Crashlytics) handed to Fabric.with: a service that is not rebuilt here.
package com.crashlytics.android;

public class Crashlytics {
}
