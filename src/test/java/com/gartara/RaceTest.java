package com.gartara;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.gartara.utils.PaymentMethods;
import com.gartara.utils.RideStatus;
import com.gartara.utils.SessionPreferences;
import com.parse.ParseCloud;
import com.parse.ParseObject;

import org.json.JSONObject;

import java.util.Collections;

/**
 * A requested race as the passenger app leaves it in the backend, for the race screens' tests.
 */
public abstract class RaceTest extends AppTest {
    protected String clientUserId;

    protected SessionPreferences prefs() {
        return app.getPreferences();
    }

    /** A race requested by a new passenger at Recife's Marco Zero, paid in cash, at 12:00 UTC (flag 1). */
    protected String createRace(JSONObject extra) throws Exception {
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
        for (String key : extra.keySet()) {
            race.put(key, extra.get(key));
        }
        return Backend.create("Corrida", race);
    }

    /** A race as AceitarActivity leaves it: claimed, pinned, the driver in the race. */
    protected String acceptedRace() throws Exception {
        String driverId = logInDriver(new JSONObject());
        String raceId = createRace(new JSONObject().put("taxista", Backend.pointer("Taxista", driverId))
                .put("status", Backend.pointer("StatusCorrida", RideStatus.statusIdNotFinished)));
        ParseObject race = ParseCloud.callFunction("getRace", Collections.singletonMap("raceID", raceId));
        race.pin();
        prefs().setDataStoreValue(raceId);
        prefs().setStatusFlag(true);
        return raceId;
    }

    /** The next activity the app started (from a receiver or the application context). */
    protected Intent nextAppStarted() {
        return shadowOf(app).getNextStartedActivity();
    }
}
