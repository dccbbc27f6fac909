package com.gartara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.gartara.ui.AceitarActivity;
import com.gartara.utils.AppConstants;
import com.gartara.utils.RideStatus;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.json.JSONObject;
import org.junit.Test;

/** Job 6: a race push, as the push hosts broadcast it, opens the offer. */
public class RacePushTest extends RaceTest {

    private void parsePush(String raceId, int distance) throws Exception {
        app.sendBroadcast(new Intent("com.gartara.NewRace").putExtra("com.parse.Data",
                new JSONObject().put("idCorrida", raceId).put("distance", distance).toString()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pushForNearbyRequestedRaceOpensOffer() throws Exception {
        logInDriver(new JSONObject());
        app.updateLocalAvailability(true);
        prefs().setSearchDistance(5);
        prefs().setLoadRaceBackground(true);
        String raceId = createRace(new JSONObject());

        parsePush(raceId, 3);
        await("offer", () -> shadowOf(app).peekNextStartedActivity() != null);

        Intent offer = nextAppStarted();
        assertEquals(AceitarActivity.class.getName(), offer.getComponent().getClassName());
        assertEquals(raceId, offer.getStringExtra(AppConstants.keyCurrentRaceId));
        assertEquals(raceId, prefs().getDataStoreValue());
        assertFalse(prefs().isFlagEnabled());
        ParseObject pinned = ParseQuery.getQuery("Corrida").fromLocalDatastore().get(raceId);
        assertEquals("Rua da Aurora, 100", pinned.getString("origem"));
    }

    @Test
    public void oneSignalPushAndRacesIgnored() throws Exception {
        logInDriver(new JSONObject());
        app.updateLocalAvailability(true);
        prefs().setSearchDistance(5);

        // OneSignal's broadcast, with the race shown at once (no background load).
        String raceId = createRace(new JSONObject());
        Bundle data = new Bundle();
        data.putString("custom", new JSONObject().put("a",
                new JSONObject().put("idCorrida", raceId).put("distance", 5)).toString());
        app.sendBroadcast(new Intent("com.onesignal.BackgroundBroadcast.RECEIVE").putExtra("data", data));
        shadowOf(Looper.getMainLooper()).idle();
        Intent offer = nextAppStarted();
        assertEquals(AceitarActivity.class.getName(), offer.getComponent().getClassName());
        assertEquals(raceId, offer.getStringExtra(AppConstants.keyCurrentRaceId));
        assertFalse(prefs().isFlagEnabled());

        // The same race again, even with the driver available.
        app.updateLocalAvailability(true);
        parsePush(raceId, 1);
        assertNull(nextAppStarted());

        // An unavailable driver, then a race too far.
        String other = createRace(new JSONObject());
        app.updateLocalAvailability(false);
        parsePush(other, 1);
        app.updateLocalAvailability(true);
        parsePush(other, 6);
        assertNull(nextAppStarted());
        assertEquals(raceId, prefs().getDataStoreValue());

        // Loaded in the background: a race no longer requested, or unknown, gives availability back.
        prefs().setLoadRaceBackground(true);
        String taken = createRace(new JSONObject().put("status",
                Backend.pointer("StatusCorrida", RideStatus.statusIdAccepted)));
        parsePush(taken, 1);
        await("availability back", () -> prefs().isFlagEnabled());
        assertEquals(taken, prefs().getDataStoreValue());
        parsePush("semCorrida", 1);
        await("availability back", () -> prefs().isFlagEnabled());
        assertNull(nextAppStarted());
    }
}
