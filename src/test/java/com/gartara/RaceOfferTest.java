/*
 * Exercises the race offer flow. Race pushes arrive as Parse or OneSignal broadcasts and pass
 * through filters that decide whether AceitarActivity opens. The offer screen is then accepted,
 * lost to another claim, refused or left to time out. Races come from RaceTest.createRace, and
 * offerScreen waits for the remote accept timeout and the race load before any click. Results are
 * read from SessionPreferences, the Parse local datastore and the backend's Corrida and Taxista
 * rows. Most checks after a click therefore wait rather than assert at once.
 */
package com.gartara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.gartara.ui.AceitarActivity;
import com.gartara.ui.RadarActivity;
import com.gartara.ui.race.MapRace;
import com.gartara.utils.AppConstants;
import com.gartara.utils.RideStatus;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.parse.ParseQuery;
import com.parse.ParseTestAccess;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/** A race push opens the offer (AceitarActivity), accepted, lost, refused or timed out. */
public class RaceOfferTest extends RaceTest {

    /**
     * The common outcome of a push that passed every filter: the offer starts with the race id,
     * the id is recorded as the last race, and the driver is marked unavailable, so later pushes
     * are ignored.
     */
    private void assertOfferOpened(String raceId) {
        Intent offer = assertOpens(AceitarActivity.class, nextAppStarted());
        assertEquals(raceId, offer.getStringExtra(AppConstants.keyCurrentRaceId));
        assertEquals(raceId, prefs().getLastRaceId());
        assertFalse(prefs().isAvailable());
    }

    @Test
    public void pushForNearbyRequestedRaceOpensOffer() throws Exception {
        logInDriver(new JSONObject());
        app.updateLocalAvailability(true);
        prefs().setSearchDistance(5);
        // With background load on, the race is fetched and pinned before the offer opens. That is
        // why the test waits and then reads the race from the local datastore.
        prefs().setLoadRaceBackground(true);
        String raceId = createRace(new JSONObject());

        // Distance 3 is within the search distance of 5 set above.
        parsePush(raceId, 3);
        // peek leaves the intent queued, and assertOfferOpened then consumes it.
        await("offer", () -> shadowOf(app).peekNextStartedActivity() != null);
        assertOfferOpened(raceId);
        assertEquals("Rua da Aurora, 100",
                ParseQuery.getQuery("Corrida").fromLocalDatastore().get(raceId).getString("origem"));
    }

    @Test
    public void oneSignalPushAndRacesIgnored() throws Exception {
        logInDriver(new JSONObject());
        app.updateLocalAvailability(true);
        prefs().setSearchDistance(5);

        // OneSignal's broadcast; without background load the offer opens at once.
        String raceId = createRace(new JSONObject());
        Bundle data = new Bundle();
        // The OneSignal payload nests the race id and distance under a inside the custom JSON
        // string, unlike the flat Parse payload.
        data.putString("custom", new JSONObject().put("a",
                new JSONObject().put("idCorrida", raceId).put("distance", 5)).toString());
        app.sendBroadcast(new Intent("com.onesignal.BackgroundBroadcast.RECEIVE").putExtra("data", data));
        shadowOf(Looper.getMainLooper()).idle();
        assertOfferOpened(raceId);

        // The same race again; an unavailable driver; a race too far.
        app.updateLocalAvailability(true);
        parsePush(raceId, 1);
        String other = createRace(new JSONObject());
        app.updateLocalAvailability(false);
        parsePush(other, 1);
        app.updateLocalAvailability(true);
        parsePush(other, 6);
        assertNull(nextAppStarted());
        // None of the ignored pushes replaced the last race id.
        assertEquals(raceId, prefs().getLastRaceId());

        // Loaded in the background: a race no longer requested, or unknown, gives availability back.
        prefs().setLoadRaceBackground(true);
        // The race is already accepted, so after the background fetch no offer opens and
        // availability is restored. The last race id still moves to this race.
        String taken = createRace(status(RideStatus.statusIdAccepted));
        parsePush(taken, 1);
        await("availability back", () -> prefs().isAvailable());
        assertEquals(taken, prefs().getLastRaceId());
        // An id with no race in the backend takes the same path back to available.
        parsePush("semCorrida", 1);
        await("availability back", () -> prefs().isAvailable());
        assertNull(nextAppStarted());
    }

    private AceitarActivity offer(String raceId) throws Exception {
        return offer(new Intent(app, AceitarActivity.class).putExtra(AppConstants.keyCurrentRaceId, raceId));
    }

    private AceitarActivity offer(Intent intent) throws Exception {
        return offerScreen(intent).get();
    }

    /** The offer as ReceiverRacePush opens it, once the race shows. */
    private ActivityController<AceitarActivity> offerScreen(Intent intent) throws Exception {
        // The alarm's sound, longer than an offer (the shadow replays a short looping one endlessly).
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.gartara/"
                + R.raw.alerta_nova_corrida), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The screen reads the accept timeout when it is built, so it is built only after remote
        // config delivers 30000 ms. A filled address marks the asynchronous race load as done.
        await("remote config", () -> app.getRemoteConfig().getAcceptTimeout() == 30000);
        ActivityController<AceitarActivity> screen = Robolectric.buildActivity(AceitarActivity.class, intent).setup();
        await("race shown", () -> text(screen.get(), R.id.textEndereco).length() > 0);
        return screen;
    }

    /**
     * Id of the driver the race's taxista pointer names in the backend, or null while no driver
     * has claimed it.
     */
    private static String taxista(String raceId) throws Exception {
        JSONObject taxista = Backend.get("Corrida", raceId).optJSONObject("taxista");
        return taxista == null ? null : taxista.getString("objectId");
    }

    @Test
    public void acceptingClaimsRaceAndOpensMap() throws Exception {
        String driverId = logInDriver(new JSONObject().put("creditos", 10));
        prefs().setCredits(10);
        // The driver stands 0.01 degree of longitude west of the race origin. At latitude -8 a
        // degree is about 110.2 km, so the gap is 1.1 km, shown below with a comma decimal.
        prefs().saveLocation(new LatLng(-8.0631, -34.8811));
        String raceId = createRace(new JSONObject());

        AceitarActivity activity = offer(raceId);
        assertEquals("Rua da Aurora, 100", text(activity, R.id.textEndereco));
        assertEquals("1,1 km", text(activity, R.id.distanciaKm));
        assertEquals("Pagamento em Dinheiro", text(activity, R.id.methodPayment));
        // 30 s from remote config (the code's default is 25 s)
        assertTrue(text(activity, R.id.contadorTitulo).matches("Aceite em (29|30)"));

        click(activity, R.id.btAceitarCorrida);
        await("map", () -> activity.isFinishing());
        Intent map = assertOpens(MapRace.class, nextStarted(activity));
        assertEquals(raceId, map.getStringExtra(AppConstants.keyObjectId));
        JSONObject race = Backend.get("Corrida", raceId);
        assertEquals(driverId, taxista(raceId));
        assertEquals(RideStatus.statusIdNotFinished, statusOf(raceId));
        // After this single acceptance the race's concurrence is 1.
        assertEquals(1, race.getInt("concurrence"));
        JSONObject acl = race.getJSONObject("ACL");
        // Exactly two ACL entries exist: this driver and the passenger user recorded by
        // createRace, both with write access.
        assertEquals(2, acl.length());
        assertTrue(acl.getJSONObject(ParseUser.getCurrentUser().getObjectId()).getBoolean("write"));
        assertTrue(acl.getJSONObject(clientUserId).getBoolean("write"));
        assertEquals(driverId, ParseQuery.getQuery("Corrida").fromLocalDatastore().get(raceId)
                .getParseObject("taxista").getObjectId());
        assertTrue(prefs().isInRace());
        assertFalse(prefs().isAvailable());
        assertFalse(Backend.get("Taxista", driverId).getBoolean("livre"));
        // The debit lands after the map opens, so the stored credits are awaited going from 10 to
        // 9 before the backend row is checked.
        await("credit debited", () -> prefs().getCredits() == 9);
        assertEquals(9, Backend.get("Taxista", driverId).getInt("creditos"));
    }

    @Test
    public void rotatedOfferCountsDownOnceAndKeepsTheAcceptance() throws Exception {
        logInDriver(new JSONObject());
        prefs().saveLocation(new LatLng(-8.0631, -34.8811));
        Intent intent = new Intent(app, AceitarActivity.class).putExtra(AppConstants.keyCurrentRaceId, createRace(new JSONObject()));
        ActivityController<AceitarActivity> screen = offerScreen(intent);
        // recreate destroys the first screen and builds a new one, as a rotation does. The new
        // screen must show the race again before the button is pressed.
        screen.recreate();
        AceitarActivity rotated = screen.get();
        await("race shown again", () -> text(rotated, R.id.textEndereco).length() > 0);
        assertTrue(text(rotated, R.id.contadorTitulo).matches("Aceite em (29|30)"));
        click(rotated, R.id.btAceitarCorrida);
        await("map", () -> rotated.isFinishing());
        // The first screen's countdown died with it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // Idling 31 s runs past the 30 s timeout. If a countdown were still running, the timeout
        // would have taken the driver out of the race.
        assertTrue(prefs().isInRace());

        // Recreated from the state saved after the acceptance: the map again.
        Bundle state = new Bundle();
        // The state is saved after the acceptance, so a screen restored from it goes straight to
        // MapRace with the same race id.
        screen.saveInstanceState(state);
        AceitarActivity restored = Robolectric.buildActivity(AceitarActivity.class, intent).setup(state).get();
        assertEquals(intent.getStringExtra(AppConstants.keyCurrentRaceId),
                assertOpens(MapRace.class, nextStarted(restored)).getStringExtra(AppConstants.keyObjectId));
    }

    private static AlertDialog lostDialog() throws Exception {
        // The claim check is asynchronous, so this polls until the latest alert dialog carries the
        // unavailable title.
        await("lost claim", () -> ShadowAlertDialog.getLatestAlertDialog() != null && "Corrida indisponível"
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void assertBackAtRadar(AceitarActivity activity) {
        assertOpens(RadarActivity.class, nextStarted(activity));
        // Losing, refusing and timing out all leave the driver available and not in a race.
        assertTrue(prefs().isAvailable());
        assertFalse(prefs().isInRace());
    }

    @Test
    public void lostClaimsAndNoCreditToDebit() throws Exception {
        String driverId = logInDriver(new JSONObject().put("creditos", 10));
        // Another driver claimed it first.
        String raceId = createRace(new JSONObject().put("concurrence", 1));
        AceitarActivity activity = offer(raceId);
        click(activity, R.id.btAceitarCorrida);
        AlertDialog dialog = lostDialog();
        // The race details are hidden once the claim is lost.
        assertFalse(visible(activity, R.id.textEndereco));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertBackAtRadar(activity);

        // The passenger cancelled before the claim.
        String cancelled = createRace(status(RideStatus.statusIdPassengerCancelled));
        click(offer(cancelled), R.id.btAceitarCorrida);
        // assertNotSame ensures a new dialog appeared for the cancelled race, not the first one
        // still reported as latest.
        assertNotSame(dialog, lostDialog());
        // A failed claim leaves the race without a driver.
        assertNull(taxista(cancelled));

        // No stored credit: taken without a debit.
        prefs().setCredits(0);
        String free = createRace(new JSONObject());
        AceitarActivity third = offer(free);
        click(third, R.id.btAceitarCorrida);
        await("map", () -> third.isFinishing());
        assertEquals(driverId, taxista(free));
        // Waiting for Parse's network work to settle means any debit that was sent would already
        // show, yet the credits stay at 10.
        ParseTestAccess.awaitNetworkIdle();
        assertEquals(10, Backend.get("Taxista", driverId).getInt("creditos"));
    }

    @Test
    public void refusingOrTimeoutUnpinsAndReturnsToRadar() throws Exception {
        logInDriver(new JSONObject());
        prefs().setSearchDistance(5);
        prefs().setLoadRaceBackground(true);
        // The same steps run twice: once refusing with the button, and once idling past the 30 s
        // timeout.
        for (boolean refuse : new boolean[]{true, false}) {
            // Pushed, pinned by ReceiverRacePush and shown from the local datastore.
            app.updateLocalAvailability(true);
            String raceId = createRace(new JSONObject());
            parsePush(raceId, 1);
            await("offer", () -> shadowOf(app).peekNextStartedActivity() != null);
            // The offer is built from the intent the receiver started, so it shows the race the
            // push pinned.
            AceitarActivity activity = offer(nextAppStarted());
            if (refuse) {
                click(activity, R.id.btRecusar);
            } else {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
            }
            assertBackAtRadar(activity);
            // Both endings remove the pinned race from the local datastore asynchronously, hence
            // the wait.
            awaitUnpinned(raceId);
        }
    }
}
