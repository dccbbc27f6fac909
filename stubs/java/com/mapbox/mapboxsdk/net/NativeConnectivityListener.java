// Stand-in for the Mapbox SDK's native connectivity listener (the jar's class loads the mapbox-gl native
// library, which is not shipped here); ConnectivityReceiver.instance adds one.
package com.mapbox.mapboxsdk.net;

/**
 * Empty here; the SDK's listener notifies native code.
 */
class NativeConnectivityListener implements ConnectivityListener {
    @Override
    public void onNetworkStateChanged(boolean connected) {
    }
}
