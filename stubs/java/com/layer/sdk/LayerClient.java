// Stand-in for the Layer chat SDK's client (a chat service that is not rebuilt here): connecting succeeds at
// once and tells the registered listeners; authenticating marks the client authenticated.
package com.layer.sdk;

import android.content.Context;

import com.layer.sdk.listeners.LayerConnectionListener;

import java.util.ArrayList;
import java.util.List;

public class LayerClient {
    private final List<LayerConnectionListener> connectionListeners = new ArrayList<>();
    private boolean authenticated;

    public static LayerClient newInstance(Context context, String appId) {
        return new LayerClient();
    }

    public LayerClient registerConnectionListener(LayerConnectionListener listener) {
        if (!connectionListeners.contains(listener)) {
            connectionListeners.add(listener);
        }
        return this;
    }

    public void connect() {
        for (LayerConnectionListener listener : new ArrayList<>(connectionListeners)) {
            listener.onConnectionConnected(this);
        }
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    /**
     * Only sets the flag; no authentication challenge or listener callback follows, unlike the
     * Layer SDK, which authenticates through a challenge.
     */
    public void authenticate() {
        authenticated = true;
    }
}
