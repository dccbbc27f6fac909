/*
 * Tests the third-party and helper classes the app relies on: Mapbox setup, the transport client's
 * result codes, responses and headers, DirectionsParser, LocationUtils, HintSpinnerAdapter,
 * FinishRaceDialog, SnappyStorage and AppHelper. Each test feeds one class ordinary and edge
 * inputs and checks what comes back. All tests run under Robolectric, using the `app`, Backend,
 * await and lastToast helpers inherited from AppTest. Mapbox keeps process-wide singletons, so the
 * mapbox helper clears them by reflection before every init; otherwise a test would get the
 * instance and token an earlier test created.
 */
package com.gartara;

import static com.layer.transport.client.ResultCode.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.layer.sdk.messaging.Message;
import com.layer.sdk.messaging.MessagePart;
import com.layer.transport.client.ClientHeaders;
import com.layer.transport.client.ErrorCode;
import com.layer.transport.client.ResultCode;
import com.layer.transport.client.ServiceError;
import com.layer.transport.client.SyncResponse;
import com.layer.transport.thrift.sync.Response;
import com.layer.transport.thrift.sync.Stream;
import com.gartara.data.NamedAmount;
import com.gartara.data.SnappyStorage;
import com.gartara.data.TextPair;
import com.gartara.utils.AppHelper;
import com.gartara.utils.DirectionsParser;
import com.gartara.utils.FinishRaceDialog;
import com.gartara.utils.HintSpinnerAdapter;
import com.gartara.utils.LocationUtils;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.exceptions.InvalidAccessTokenException;
import com.mapbox.mapboxsdk.net.ConnectivityReceiver;
import com.parse.ParseObject;
import com.squareup.okhttp.Request;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/** The library calls the app carries. */
public class LibraryTest extends AppTest {

    /**
     * Reads a declared field by reflection, after first writing value[0] into it when a value is
     * passed; owner is null for a static field. The varargs let one helper do both jobs: field(T,
     * o, "x") reads, and field(T, o, "x", v) writes and returns the new value. Callers pass
     * (Object) null so that the varargs array holds one null element; an uncast null would be
     * taken as the array itself, and value.length would throw.
     */
    private static Object field(Class<?> type, Object owner, String name, Object... value) throws Exception {
        Field f = type.getDeclaredField(name);
        // Lets fields be read and written even when their access modifiers would forbid it.
        f.setAccessible(true);
        if (value.length > 0) {
            f.set(owner, value[0]);
        }
        return f.get(owner);
    }

    /** Mapbox as a fresh process makes it (its singletons cleared). */
    private void mapbox(String token) throws Exception {
        // Both statics are cleared, so getInstance builds a new Mapbox and a new receiver. The
        // listener count checked later then reflects this init alone.
        field(Mapbox.class, null, "INSTANCE", (Object) null);
        field(ConnectivityReceiver.class, null, "INSTANCE", (Object) null);
        Mapbox.getInstance(Robolectric.buildActivity(Activity.class).get(), token);
    }

    @Test
    public void mapboxMakesOneInstanceAndChecksItsToken() throws Exception {
        mapbox("pk.first");
        // Later getInstance calls return the first instance and keep the first token, so
        // "sk.second" and "pk.third" are ignored.
        Mapbox instance = Mapbox.getInstance(app, "sk.second");
        assertSame(instance, Mapbox.getInstance(app, "pk.third"));
        assertEquals("pk.first", Mapbox.getAccessToken());
        // An Activity was passed at init, yet Mapbox hands back the application context.
        assertSame(app, Mapbox.getApplicationContext());
        // The connectivity receiver was made once, with its one listener.
        Object receiver = field(ConnectivityReceiver.class, null, "INSTANCE");
        // Exactly one listener means the fresh init registered once on the new receiver.
        assertEquals(1, ((List<?>) field(ConnectivityReceiver.class, receiver, "listeners")).size());

        // The prefix check ignores letter case ("PK." and "sK." pass), and the token is kept
        // exactly as given.
        for (String token : new String[]{"PK.upper", "sK.mixed"}) {
            mapbox(token);
            assertEquals(token, Mapbox.getAccessToken());
        }
        // A bad token is stored at init without complaint; the InvalidAccessTokenException comes
        // only when getAccessToken is called.
        for (String token : new String[]{"", "pkx.abc"}) {
            mapbox(token);
            try {
                Mapbox.getAccessToken();
                // The message names the token that was wrongly accepted.
                fail(token);
            } catch (InvalidAccessTokenException expected) {
            }
        }
    }

    @Test
    public void mapboxConnectivityFollowsTheOverrideElseTheNetwork() throws Exception {
        mapbox("pk.abc");
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
        // With no active network and no override, isConnected reports false.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(Mapbox.isConnected());
        // A true override wins over the missing network.
        Mapbox.setConnected(true);
        assertTrue(Mapbox.isConnected());
        // Passing null removes the override, so the shadowed Wi-Fi network decides again and gives
        // true.
        Mapbox.setConnected(null);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(Mapbox.isConnected());
        // A false override wins even over a connected network.
        Mapbox.setConnected(false);
        assertFalse(Mapbox.isConnected());
    }

    @Test
    public void resultCodeFromHttpStatus() {
        // Statuses and expected codes are paired by index. The first twelve have a named code. The
        // next ten are the low and high edge of each range from 1xx to 5xx without a named code,
        // e.g. 418 falls in 400–499, so it maps to UNEXPECTED_4xx. The last five lie outside
        // 100–599 and all map to UNKNOWN.
        int[] statuses = {200, 201, 204, 206, 400, 401, 403, 404, 409, 420, 500, 503,
                100, 199, 202, 299, 302, 399, 418, 499, 502, 599, 99, 0, -1, 600, 1000};
        ResultCode[] codes = {OK, CREATED, NO_CONTENT, PARTIAL, ResultCode.INVALID_REQUEST, UNAUTHORIZED, FORBIDDEN,
                ResultCode.NOT_FOUND, ResultCode.CONFLICT, ENHANCE_YOUR_CALM, SERVER_ERROR, SERVICE_UNAVAILABLE,
                UNEXPECTED_1xx, UNEXPECTED_1xx, UNEXPECTED_2xx, UNEXPECTED_2xx, UNEXPECTED_3xx, UNEXPECTED_3xx,
                UNEXPECTED_4xx, UNEXPECTED_4xx, UNEXPECTED_5xx, UNEXPECTED_5xx, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN, UNKNOWN};
        for (int i = 0; i < statuses.length; i++) {
            // The message carries the status, so a failure shows which one broke.
            assertEquals("status " + statuses[i], codes[i], ResultCode.fromHttpStatus(statuses[i]));
        }
    }

    @Test
    public void syncAndPolicyResponsesAndTheirErrors() {
        // An empty thrift Response maps every field to null, not to empty values.
        SyncResponse empty = SyncResponse.fromSyncResponse(new Response());
        assertTrue(empty.getError() == null && empty.getCursor() == null && empty.getStream() == null
                && empty.getStreams() == null);

        Response sync = new Response();
        sync.error = new com.layer.transport.thrift.sync.Error();
        sync.error.code = 3;
        sync.error.message = "não achado";
        sync.cursor = 42L;
        sync.stream = new Stream();
        sync.streams = new HashSet<>(Arrays.asList(new Stream(), new Stream()));
        SyncResponse full = SyncResponse.fromSyncResponse(sync);
        // Thrift error code 3 becomes ErrorCode.NOT_FOUND, and the message, accents included, is
        // carried over unchanged.
        assertEquals(ErrorCode.NOT_FOUND, full.getError().getCode());
        assertEquals("não achado", full.getError().getMessage());
        assertTrue(full.getCursor() != null && full.getStream() != null && full.getStreams().size() == 2);

        com.layer.transport.thrift.policy.Response policy = new com.layer.transport.thrift.policy.Response();
        SyncResponse noPolicy = SyncResponse.fromPolicyResponse(policy);
        assertTrue(noPolicy.getError() == null && noPolicy.getTimestamps() == null);
        policy.timestamps = new HashMap<>(Map.of("read", 1500L));
        policy.error = new com.layer.transport.thrift.policy.Error();
        policy.error.code = 77;
        SyncResponse withPolicy = SyncResponse.fromPolicyResponse(policy);
        // A timestamp given in milliseconds comes back as an object whose getTime() returns the
        // same 1500.
        assertEquals(1500L, withPolicy.getTimestamps().get("read").getTime());
        // An unmapped code such as 77 becomes ErrorCode.UNKNOWN instead of throwing.
        assertEquals(ErrorCode.UNKNOWN, withPolicy.getError().getCode());

        // Both error converters accept null and return null.
        assertNull(ServiceError.fromSyncError(null));
        assertNull(ServiceError.fromPolicyError(null));
    }

    @Test
    public void clientHeadersGoOnTheRequest() {
        UUID appId = UUID.randomUUID();
        // applyHeaders sets LAYER-APP-ID from the app id and replaces the builder's User-Agent
        // rather than adding a second one, so the single value left is "gartara/1.0".
        Request request = new ClientHeaders(appId, "android", "1.0", "gartara/1.0")
                .applyHeaders(new Request.Builder().url("http://127.0.0.1/").header("User-Agent", "okhttp")).build();
        assertEquals(appId.toString(), request.header("LAYER-APP-ID"));
        assertEquals(Collections.singletonList("gartara/1.0"), request.headers("User-Agent"));

        // With every argument null, both headers are still set, as empty strings.
        Request unnamed = new ClientHeaders(null, null, null, null)
                .applyHeaders(new Request.Builder().url("http://127.0.0.1/")).build();
        assertEquals("", unnamed.header("LAYER-APP-ID"));
        assertEquals("", unnamed.header("User-Agent"));
    }

    @Test
    public void directionsGiveDistanceDurationThenPointsAndStopAtABrokenStep() throws Exception {
        // One leg with distance and duration texts and two steps; their points strings together
        // yield the three coordinates asserted below.
        String leg = "{'distance':{'text':'5,2 km'},'duration':{'text':'12 min'},'steps':[{'polyline':{'points':'_p~iF~ps|U_ulLnnqC'}},"
                + "{'polyline':{'points':'_mqNvxq`@'}}]}";
        // Single quotes keep the Java literal readable and become double quotes before parsing.
        // The four routes are two good ones, a third whose step's polyline has no points, and a
        // fourth good one that parsing never reaches.
        JSONObject json = new JSONObject(("{'routes':[{'legs':[" + leg + "]},{'legs':[" + leg + "]},"
                + "{'legs':[{'distance':{'text':'1 km'},'duration':{'text':'2 min'},'steps':[{'polyline':{}}]}]},"
                + "{'legs':[" + leg + "]}]}").replace('\'', '"'));
        List<List<HashMap<String, String>>> routes = new DirectionsParser().parseDirections(json);
        // The third route's step has no points: parsing ends there, the two routes done are kept.
        assertEquals(2, routes.size());
        List<HashMap<String, String>> path = routes.get(0);
        // Each kept route holds one map with distance, one with duration, then one lat/lng map per
        // point: 2 + 3 = 5 entries.
        assertEquals(5, path.size());
        assertEquals("5,2 km", path.get(0).get("distance"));
        assertEquals("12 min", path.get(1).get("duration"));
        // Coordinates are compared as strings, so their formatting (no padding, e.g. "-120.95") is
        // part of what is checked.
        String[][] points = {{"38.5", "-120.2"}, {"40.7", "-120.95"}, {"2.552", "-5.503"}};
        for (int i = 0; i < points.length; i++) {
            assertEquals(points[i][0], path.get(2 + i).get("lat"));
            assertEquals(points[i][1], path.get(2 + i).get("lng"));
        }
    }

    @Test
    public void locationValidityAndStaleness() {
        Location here = new Location("gps");
        // (-90, 180) lies exactly on both limits, so the limits count as valid.
        here.setLatitude(-90);
        here.setLongitude(180);
        // Staleness cuts at one minute: 59 s old is fresh and 61 s old is stale.
        here.setTime(System.currentTimeMillis() - 59000);
        assertTrue(LocationUtils.isValidLocation(here));
        assertFalse(LocationUtils.isStale(here));
        here.setTime(System.currentTimeMillis() - 61000);
        assertTrue(LocationUtils.isStale(here));

        // null is never valid and always stale.
        assertFalse(LocationUtils.isValidLocation(null));
        assertTrue(LocationUtils.isStale(null));
        // A longitude just past -180 and a NaN latitude are both invalid, and an invalid fix
        // counts as stale even when its time is now.
        double[][] bad = {{0, -180.5}, {Double.NaN, 0}};
        for (double[] latLng : bad) {
            Location wrong = new Location("gps");
            wrong.setLatitude(latLng[0]);
            wrong.setLongitude(latLng[1]);
            wrong.setTime(System.currentTimeMillis());
            assertFalse(LocationUtils.isValidLocation(wrong));
            assertTrue(LocationUtils.isStale(wrong));
        }
    }

    @Test
    public void hintSpinnerPutsTheHintFirst() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayAdapter<String> states = new ArrayAdapter<>(app, R.layout.item_spinner, Arrays.asList("Pernambuco", "Paraíba"));
        HintSpinnerAdapter hint = new HintSpinnerAdapter(states, R.layout.nenhum_estado_selecionado, activity);
        Spinner spinner = new Spinner(activity);
        spinner.setAdapter(hint);
        // The wrapper puts one hint row at position 0 in front of the wrapped items, so position p
        // shows wrapped item p-1. Two states give a count of 3, and position 2 shows "Paraíba".
        assertEquals(3, hint.getCount());
        assertEquals("Selecione um estado", ((TextView) hint.getView(0, null, spinner)).getText().toString());
        assertEquals("Paraíba", ((TextView) hint.getView(2, null, spinner)).getText().toString());
        // The hint row has no item, has id -1 and is disabled, so it can't be picked.
        assertTrue(hint.getItem(0) == null && "Pernambuco".equals(hint.getItem(1)));
        assertEquals(-1, hint.getItemId(0));
        assertTrue(!hint.isEnabled(0) && hint.isEnabled(1));
        // With the three-argument constructor the hint's drop-down row is not a TextView. The
        // four-argument one, given an extra layout, shows the hint text in the drop-down as well.
        assertFalse(hint.getDropDownView(0, null, spinner) instanceof TextView);
        assertEquals("Selecione um estado", ((TextView) new HintSpinnerAdapter(states, R.layout.item_spinner,
                R.layout.nenhum_estado_selecionado, activity).getDropDownView(0, null, spinner)).getText().toString());

        HintSpinnerAdapter none = new HintSpinnerAdapter(new ArrayAdapter<String>(app, R.layout.item_spinner),
                R.layout.nenhum_estado_selecionado, activity);
        // An empty wrapped adapter gives a count of 0, not 1, so the hint row appears only
        // alongside items.
        assertTrue(none.getCount() == 0 && none.isEmpty());
    }

    @Test
    public void finishRaceDialogSavesTheTypedTotal() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Creates a Corrida row on the backend; createWithoutData only points the dialog at it and
        // fetches nothing.
        String raceId = Backend.create("Corrida", new JSONObject().put("origem", "Rua X"));
        FinishRaceDialog dialog = new FinishRaceDialog();
        dialog.setRace(ParseObject.createWithoutData("Corrida", raceId));
        dialog.show(host.getFragmentManager(), "finish");
        // Runs show() now, so getDialog() returns the built dialog.
        host.getFragmentManager().executePendingTransactions();
        // Back and outside touches can't dismiss it.
        assertFalse(dialog.isCancelable());

        // Nothing typed: nothing is saved.
        EditText value = dialog.getDialog().findViewById(R.id.editValor);
        View confirm = dialog.getDialog().findViewById(R.id.btInserirValor);
        confirm.performClick();
        // The field formats the typed digits as currency, with the last two digits as cents: 1234
        // gives "R$ 12,34", and appending 5 makes 12345, giving "R$ 123,45".
        value.setText("1234");
        assertEquals("R$ 12,34", value.getText().toString());
        value.append("5");
        assertEquals("R$ 123,45", value.getText().toString());
        confirm.performClick();
        // The save is asynchronous. The dialog dismisses itself after it succeeds, and the stored
        // total is the formatted amount parsed back to 123.45.
        await("dialog closed", () -> !dialog.isAdded());
        assertEquals(123.45, Backend.get("Corrida", raceId).getDouble("total"), 0.001);

        // In euros, for a race the backend no longer has: the save fails and the dialog says so.
        Locale.setDefault(Locale.GERMANY);
        // The Corrida id comes from Backend.unique and has no row behind it, so the save fails.
        FinishRaceDialog euros = new FinishRaceDialog();
        euros.setRace(ParseObject.createWithoutData("Corrida", Backend.unique("gone")));
        euros.show(host.getFragmentManager(), "euros");
        host.getFragmentManager().executePendingTransactions();
        value = euros.getDialog().findViewById(R.id.editValor);
        value.append("1");
        value.append("2");
        // Digits 1 then 2 give 12 cents, written as "0,12 €" in the German format.
        assertEquals("0,12 €", value.getText().toString());
        euros.getDialog().findViewById(R.id.btInserirValor).performClick();
        await("failure shown", () -> "Verifique sua conexão com a internet e tente novamente.".equals(lastToast()));
        // After the failure toast the dialog is still added, so the typed total is not lost.
        assertTrue(euros.isAdded());
    }

    @Test
    public void snappyStorageKeepsEachClassUnderItsPrefix() throws Exception {
        // The NamedAmount id is its name, which is what getById, replace and delete match on.
        SnappyStorage store = SnappyStorage.getInstance(app);
        store.save(new NamedAmount("fare", 12.5));
        store.save(new NamedAmount("tip", 2));
        // A TextPair stored alongside shows that NamedAmount operations leave other classes'
        // entries alone.
        store.save(new TextPair("other", "kept"));
        assertEquals(12.5, store.getById(NamedAmount.class, "fare").amount, 0);
        // An unknown id returns null.
        assertNull(store.getById(NamedAmount.class, "none"));

        // replace overwrites the entry with the same name, so "fare" goes from 12.5 to 20.
        store.replace(new NamedAmount("fare", 20));
        assertEquals(20, store.getById(NamedAmount.class, "fare").amount, 0);
        // The predicate runs over the stored NamedAmounts only: fare 20 passes "> 5" and tip 2
        // does not, leaving one match.
        List<NamedAmount> big = store.getFiltered(NamedAmount.class, amount -> amount.amount > 5);
        assertTrue(big.size() == 1 && big.get(0).name.equals("fare"));

        // delete matches by id, not amount, so a "tip" with amount 0 removes the stored tip. The
        // repeat delete and deleteById then return false because nothing is left.
        assertTrue(store.delete(new NamedAmount("tip", 0)));
        assertFalse(store.delete(new NamedAmount("tip", 0)));
        assertFalse(store.deleteById(NamedAmount.class, "tip"));
        store.save(new NamedAmount("toll", 3));
        // deleteAll removes every NamedAmount ("fare" and "toll") and returns true, while the
        // TextPair survives.
        assertTrue(store.deleteAll(NamedAmount.class));
        assertNull(store.getById(NamedAmount.class, "toll"));
        assertEquals("kept", store.getById(TextPair.class, "other").second);
    }

    @Test
    public void callsDialNumbersOfOtherLengthsAsGiven() {
        // A number with a country code is dialled as given, in a tel: URI. It is started from the
        // application context, which Android allows only with FLAG_ACTIVITY_NEW_TASK.
        AppHelper.callPhone(app, "+5581987654321");
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals("tel:+5581987654321", call.getDataString());
        assertTrue((call.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /**
     * Stub part with only a mime type and data; the data is encoded as UTF-8 so the accented text
     * reaches the extractor intact.
     */
    private static MessagePart part(String type, String data) {
        return new MessagePart() {
            public String getMimeType() {
                return type;
            }

            public byte[] getData() {
                return data.getBytes(StandardCharsets.UTF_8);
            }
        };
    }

    @Test
    public void chatMessageTextKeepsOnlyItsTextParts() {
        List<MessagePart> parts = Arrays.asList(part("text/plain", "Olá, já cheguei"), part("image/png", "PNG"),
                part("TEXT/PLAIN", "Estou na portaria"));
        // Message is given as a lambda, so its single abstract method returns the parts list.
        Message message = () -> parts;
        // Text parts are matched on mime type regardless of case ("TEXT/PLAIN" counts). Each one
        // is followed by a newline, and the image part is skipped.
        assertEquals("Olá, já cheguei\nEstou na portaria\n", AppHelper.extractTextFromMessage(message));
        Message photo = () -> Collections.singletonList(part("image/jpeg", "JPG"));
        // A message with no text part gives an empty string, not null.
        assertEquals("", AppHelper.extractTextFromMessage(photo));
    }
}
