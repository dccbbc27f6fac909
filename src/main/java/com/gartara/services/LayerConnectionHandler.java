/*
 * Reacts to Layer client connection events. On connect it logs and starts authentication when the
 * client is not yet authenticated. A disconnect is only logged. The error callback has an empty
 * body, so errors lead to no logging and no reconnect from this class.
 */
package com.gartara.services;

import android.util.Log;

import com.layer.sdk.LayerClient;
import com.layer.sdk.exceptions.LayerException;
import com.layer.sdk.listeners.LayerConnectionListener;

public class LayerConnectionHandler implements LayerConnectionListener {

    private static final String TAG = LayerConnectionHandler.class.getSimpleName();

    @Override
    public void onConnectionConnected(LayerClient layerClient) {
        Log.v(TAG, "Connected to Layer");
        // Once connected, authenticate user.
        if(!layerClient.isAuthenticated()){
            layerClient.authenticate();
        }
    }

    @Override
    public void onConnectionDisconnected(LayerClient layerClient) {
        Log.v(TAG, "Connection to Layer closed");

    }

    @Override
    public void onConnectionError(LayerClient layerClient, LayerException e) {

    }
}
