/*
 * Checks that RemoteConfig takes the accept timeout, the share-code switch and the share message
 * from the backend's Parse config, and that it falls back to its defaults when the backend lacks
 * those keys. Both tests first read the live config through Backend. The second test deletes the
 * three keys, builds a fresh RemoteConfig and waits until it sees the change. It then puts the
 * saved values back in a finally block, so later tests find the config as it was.
 */
package com.gartara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.gartara.utils.RemoteConfig;
import com.parse.ParseConfig;

import org.json.JSONObject;
import org.junit.Test;

public class RemoteConfigTest extends AppTest {
    private static final String TIMEOUT = "timeAceitar_gartara", SHARE = "tela_compartilhar_codigo_ativa",
            TEXT = "mensagem_compartilhar_codigo", DEFAULT_TEXT = "experimentarem a Ridehub";

    @Test
    public void backendValuesReplaceTheDefaults() throws Exception {
        JSONObject params = Backend.call("GET", "config", null).getJSONObject("params");
        // The backend value must differ from the 25000 default, or the wait below could pass on
        // the default alone.
        assertNotEquals(25000, params.getInt(TIMEOUT));
        assertTrue(params.getBoolean(SHARE));

        RemoteConfig config = app.getRemoteConfig();
        // Polled rather than asserted once, because the config may reach RemoteConfig after it is
        // built.
        await("backend config", () -> config.getAcceptTimeout() == params.getInt(TIMEOUT));
        assertTrue(config.getShareCodeEnabled());
        assertEquals(params.getString(TEXT), config.getShareMessage());
    }

    @Test
    public void defaultsStandWhenTheBackendHasNone() throws Exception {
        JSONObject params = Backend.call("GET", "config", null).getJSONObject("params");
        ParseConfig.get(); // the cached config holds the backend's values
        // A Parse update operator: a field set to {"__op":"Delete"} is removed from the stored
        // config.
        JSONObject delete = new JSONObject().put("__op", "Delete");
        RemoteConfig config;
        try {
            Backend.call("PUT", "config", new JSONObject().put("params",
                    new JSONObject().put(TIMEOUT, delete).put(SHARE, delete).put(TEXT, delete)));
            config = new RemoteConfig();
            // Copied into an effectively final local so the lambda can read it, since config
            // itself is assigned inside the try.
            RemoteConfig fetched = config;
            // The fresh fetch counts as done once its timeout no longer equals the backend's
            // value.
            await("config without the keys", () -> fetched.getAcceptTimeout() != params.getInt(TIMEOUT));
        } finally {
            Backend.call("PUT", "config", new JSONObject().put("params", new JSONObject()
                    .put(TIMEOUT, params.get(TIMEOUT)).put(SHARE, params.get(SHARE)).put(TEXT, params.get(TEXT))));
        }
        // Checked only after the restore, so a failing assertion never leaves the keys deleted.
        assertEquals(25000, config.getAcceptTimeout());
        assertFalse(config.getShareCodeEnabled());
        assertTrue(config.getShareMessage().contains(DEFAULT_TEXT));
    }
}
