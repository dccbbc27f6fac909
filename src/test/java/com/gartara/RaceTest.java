/*
 * Base class for the race screen tests. It builds races in the backend as the passenger app would,
 * fakes the acceptance the offer screen performs, and delivers race pushes. It also provides
 * checks on status, pinning and started screens. createRace sets clientUserId, which tests read
 * later for the passenger's ACL entry, so it always refers to the last race created.
 */
package com.gartara;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.gartara.utils.PaymentMethods;
import com.gartara.utils.RideStatus;
import com.gartara.utils.SessionPreferences;
import com.parse.ParseCloud;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.json.JSONObject;

import java.util.Collections;

/** Races as the passenger app and the offer screen leave them, for the race screens' tests. */
public abstract class RaceTest extends AppTest {
    /**
     * User id of the passenger behind the most recent createRace call.
     */
    protected String clientUserId;

    protected SessionPreferences prefs() {
        return app.getPreferences();
    }

    /** Requested by a new passenger in Recife, paid in cash, at 12:00 UTC (flag 1). */
    protected String createRace(JSONObject extra) throws Exception {
        // Every race gets its own new passenger user and Cliente row, so no two races share a
        // passenger.
        String email = Backend.unique("passageiro") + "@test.example";
        clientUserId = Backend.call("POST", "users", new JSONObject().put("username", email)
                .put("password", "segredo1")).getString("objectId");
        String client = Backend.create("Cliente", new JSONObject().put("nome", "Maria Passageira")
                .put("telefone", "81987654321").put("user", Backend.pointer("_User", clientUserId)));
        JSONObject race = new JSONObject().put("origem", "Rua da Aurora, 100")
                .put("origemGeoPoint", Backend.geo(-8.0631, -34.8711))
                .put("data", new JSONObject().put("__type", "Date").put("iso", "2026-12-16T12:00:00.000Z"))
                .put("status", Backend.pointer("StatusCorrida", RideStatus.statusIdRequested))
                .put("cliente", Backend.pointer("Cliente", client))
                .put("metodo_pagamento", Backend.pointer("MetodoPagamento", PaymentMethods.cashCode));
        // Keys in extra replace the defaults because put overwrites them. This is how tests change
        // the status or add taxista or concurrence.
        for (String key : extra.keySet()) {
            race.put(key, extra.get(key));
        }
        return Backend.create("Corrida", race);
    }

    /** As AceitarActivity leaves it: claimed by a new driver, pinned, the driver in the race. */
    protected String acceptedRace() throws Exception {
        // A new driver is logged in for each accepted race.
        String driverId = logInDriver(new JSONObject());
        String raceId = createRace(status(RideStatus.statusIdNotFinished).put("taxista",
                Backend.pointer("Taxista", driverId)));
        // Fetching through the getRace cloud function and pinning the result puts the race in the
        // local datastore, as the accepted offer leaves it.
        ParseCloud.<ParseObject>callFunction("getRace", Collections.singletonMap("raceID", raceId)).pin();
        prefs().setLastRaceId(raceId);
        prefs().setInRace(true);
        return raceId;
    }

    /** Parse's race push, as the push host broadcasts it. */
    protected void parsePush(String raceId, int distance) throws Exception {
        app.sendBroadcast(new Intent("com.gartara.NewRace").putExtra("com.parse.Data",
                new JSONObject().put("idCorrida", raceId).put("distance", distance).toString()));
        // Idling runs the receiver before the caller's next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void awaitUnpinned(String raceId) throws Exception {
        // A count of zero matches means the race is no longer pinned.
        await("unpinned", () -> ParseQuery.getQuery("Corrida").fromLocalDatastore()
                .whereEqualTo("objectId", raceId).count() == 0);
    }

    protected static JSONObject status(String statusId) throws Exception {
        return new JSONObject().put("status", Backend.pointer("StatusCorrida", statusId));
    }

    protected static String statusOf(String raceId) throws Exception {
        return Backend.get("Corrida", raceId).getJSONObject("status").getString("objectId");
    }

    protected static Intent assertOpens(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The next activity started from a receiver or the application context. */
    protected Intent nextAppStarted() {
        // Consumes the intent, so a second call returns the next intent, or null when none is
        // left.
        return shadowOf(app).getNextStartedActivity();
    }
}
