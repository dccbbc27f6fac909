// Stand-in for the Mapbox SDK's native connectivity listener (the jar's class loads the mapbox-gl native
// library, which is not shipped here); ConnectivityReceiver.instance adds one: it keeps the last state.
package com.mapbox.mapboxsdk.net;

class NativeConnectivityListener implements ConnectivityListener {
    private boolean connected;

    @Override
    public void onNetworkStateChanged(boolean connected) {
        this.connected = connected;
    }
}
