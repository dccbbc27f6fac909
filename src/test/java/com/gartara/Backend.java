/*
 * Sends JSON requests to the Parse Server that the tests run against and wraps them as static,
 * stateless fixtures. call performs the HTTP exchange; create, get and update address single rows
 * of a class; pointer and geo build Parse's typed JSON values; createDriver chains a user sign-up
 * with a Taxista row. Every request carries the master key header, so row ACLs do not limit these
 * helpers.
 */
package com.gartara;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Test fixtures over the Parse Server stand-in's REST API, with the master key.
 */
public final class Backend {
    static final String URL = "http://127.0.0.1:1337/parse/";
    /** Seeded cities (stubs/parse-server/seed.js): regularized per-km fares, not regularized fixed fare, no taximeter. */
    static final String RECIFE = "CidadeREC1", OLINDA = "CidadeOLI1", JOAO_PESSOA = "CidadeJPA1";

    private Backend() {
    }

    static JSONObject call(String method, String path, JSONObject body) throws Exception {
        // A path that already starts with "http" is used as given, as mails() does for an endpoint
        // outside the Parse mount; any other path is resolved against URL.
        HttpURLConnection c = (HttpURLConnection) new URL(path.startsWith("http") ? path : URL + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Parse-Application-Id", "gartara");
        c.setRequestProperty("X-Parse-Master-Key", "gartara-master");
        c.setRequestProperty("Content-Type", "application/json");
        // Only requests that carry a body open the output stream, so GET requests are sent without
        // one.
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // For status 400 and above the body is read from the error stream, because getInputStream
        // would throw instead; the server's error text then becomes the exception message below.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        String text = bytes.toString(StandardCharsets.UTF_8);
        if (c.getResponseCode() >= 400) {
            throw new IllegalStateException(method + " " + path + ": " + text);
        }
        // A top-level JSON array is wrapped as {"results": [...]}, the same shape Parse gives
        // query answers, so callers always get a JSONObject; mails() relies on this.
        return text.startsWith("[") ? new JSONObject().put("results", new JSONArray(text)) : new JSONObject(text);
    }

    static String create(String className, JSONObject fields) throws Exception {
        // Parse answers a create with the new row's objectId, which is returned for later get and
        // update calls.
        return call("POST", "classes/" + className, fields).getString("objectId");
    }

    static JSONObject get(String className, String id) throws Exception {
        return call("GET", "classes/" + className + "/" + id, null);
    }

    static void update(String className, String id, JSONObject fields) throws Exception {
        // Only the fields in the body are changed; the row's other fields keep their values.
        call("PUT", "classes/" + className + "/" + id, fields);
    }

    static JSONObject pointer(String className, String id) throws Exception {
        // Parse's pointer form; createDriver uses it to link the Taxista row to its _User and its
        // Cidade.
        return new JSONObject().put("__type", "Pointer").put("className", className).put("objectId", id);
    }

    static JSONObject geo(double lat, double lng) throws Exception {
        return new JSONObject().put("__type", "GeoPoint").put("latitude", lat).put("longitude", lng);
    }

    static String unique(String prefix) {
        // Eight characters of a random UUID give about 32 bits of randomness, enough to keep rows
        // made within one test run apart.
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }

    /** A user and its Taxista row (active, in the seeded city), returning the Taxista id. */
    static String createDriver(String email, String password, JSONObject extra) throws Exception {
        // The email doubles as the username, which is the value logInDriver later passes to
        // ParseUser.logIn.
        String userId = call("POST", "users", new JSONObject().put("username", email).put("password", password)
                .put("email", email)).getString("objectId");
        // The defaults are an active driver with 10 credits in RECIFE.
        JSONObject taxista = new JSONObject().put("user", pointer("_User", userId)).put("nome", "Motorista Teste")
                .put("email", email).put("ativo", true).put("creditos", 10).put("cidade", pointer("Cidade", RECIFE));
        // put replaces existing keys, so extra overrides the defaults: {"creditos": 0} gives a
        // driver with no credits, and a "cidade" pointer moves the driver to another city.
        for (String key : extra.keySet()) {
            taxista.put(key, extra.get(key));
        }
        return create("Taxista", taxista);
    }

    static JSONArray mails() throws Exception {
        return call("GET", "http://127.0.0.1:1337/test-mails", null).getJSONArray("results");
    }
}
