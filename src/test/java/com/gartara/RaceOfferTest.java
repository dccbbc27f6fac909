package com.gartara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.gartara.ui.AceitarActivity;
import com.gartara.ui.RadarActivity;
import com.gartara.ui.race.MapRace;
import com.gartara.utils.AppConstants;
import com.gartara.utils.RideStatus;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Job 7: the offer, accepted, lost, refused or timed out. */
public class RaceOfferTest extends RaceTest {

    /** The offer as ReceiverRacePush opens it, once the race shows. */
    private AceitarActivity offer(String raceId) throws Exception {
        return offer(new Intent(app, AceitarActivity.class).putExtra(AppConstants.keyCurrentRaceId, raceId));
    }

    private AceitarActivity offer(Intent intent) throws Exception {
        // The alarm's sound, longer than the offer (the shadow's looping replay never ends).
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.gartara/" + R.raw.alerta_nova_corrida),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        await("remote config", () -> app.getRemoteConfig().getAcceptTimeout() == 30000);
        AceitarActivity activity = Robolectric.buildActivity(AceitarActivity.class, intent).setup().get();
        await("race shown", () -> text(activity, R.id.textEndereco).length() > 0);
        return activity;
    }

    @Test
    public void acceptingClaimsRaceAndOpensMap() throws Exception {
        String driverId = logInDriver(new JSONObject().put("creditos", 10));
        prefs().setStoredCount(10);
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
        Intent map = nextStarted(activity);
        assertEquals(MapRace.class.getName(), map.getComponent().getClassName());
        assertEquals(raceId, map.getStringExtra(AppConstants.keyObjectId));

        JSONObject race = Backend.get("Corrida", raceId);
        JSONObject acl = race.getJSONObject("ACL");
        assertTrue(acl.getJSONObject(ParseUser.getCurrentUser().getObjectId()).getBoolean("write"));
        assertTrue(acl.getJSONObject(clientUserId).getBoolean("read"));
        assertEquals(2, acl.length());
        assertEquals(driverId, race.getJSONObject("taxista").getString("objectId"));
        assertEquals(RideStatus.statusIdNotFinished, race.getJSONObject("status").getString("objectId"));
        assertEquals(1, race.getInt("concurrence"));
        assertTrue(prefs().isStatusFlag());
        assertFalse(prefs().isFlagEnabled());
        await("credit debited", () -> prefs().getStoredCount() == 9);
        assertEquals(9, Backend.get("Taxista", driverId).getInt("creditos"));
        assertFalse(Backend.get("Taxista", driverId).getBoolean("livre"));
        ParseObject pinned = ParseQuery.getQuery("Corrida").fromLocalDatastore().get(raceId);
        assertEquals(driverId, pinned.getParseObject("taxista").getObjectId());
    }

    private static AlertDialog lostDialog() throws Exception {
        await("lost claim", () -> ShadowAlertDialog.getLatestAlertDialog() != null && "Corrida indisponível".equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void assertBackAtRadar(AceitarActivity activity) {
        Intent radar = nextStarted(activity);
        assertEquals(RadarActivity.class.getName(), radar.getComponent().getClassName());
        assertTrue(prefs().isFlagEnabled());
        assertFalse(prefs().isStatusFlag());
    }

    @Test
    public void lostClaimShowsDialogAndNoCreditNoDebit() throws Exception {
        String driverId = logInDriver(new JSONObject().put("creditos", 10));
        // Another driver claimed it first.
        String raceId = createRace(new JSONObject().put("concurrence", 1));
        AceitarActivity activity = offer(raceId);
        click(activity, R.id.btAceitarCorrida);
        AlertDialog dialog = lostDialog();
        assertFalse(visible(activity, R.id.textEndereco));
        assertEquals(2, Backend.get("Corrida", raceId).getInt("concurrence"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertBackAtRadar(activity);

        // The passenger cancelled before the claim.
        String cancelled = createRace(new JSONObject().put("status",
                Backend.pointer("StatusCorrida", RideStatus.statusIdPassengerCancelled)));
        AceitarActivity second = offer(cancelled);
        click(second, R.id.btAceitarCorrida);
        assertTrue(lostDialog() != dialog);
        assertFalse(Backend.get("Corrida", cancelled).has("taxista"));

        // No stored credit: the race is taken without a debit.
        prefs().setStoredCount(0);
        String free = createRace(new JSONObject());
        AceitarActivity third = offer(free);
        click(third, R.id.btAceitarCorrida);
        await("map", () -> third.isFinishing());
        assertEquals(MapRace.class.getName(), nextStarted(third).getComponent().getClassName());
        assertEquals(driverId, Backend.get("Corrida", free).getJSONObject("taxista").getString("objectId"));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Backend.get("Corrida", free).has("status_credito"));
        assertEquals(10, Backend.get("Taxista", driverId).getInt("creditos"));
    }

    @Test
    public void refusingOrTimeoutUnpinsAndReturnsToRadar() throws Exception {
        logInDriver(new JSONObject());
        prefs().setSearchDistance(5);
        prefs().setLoadRaceBackground(true);
        for (boolean refuse : new boolean[]{true, false}) {
            // Pushed and pinned by ReceiverRacePush, shown from the local datastore.
            app.updateLocalAvailability(true);
            String raceId = createRace(new JSONObject());
            app.sendBroadcast(new Intent("com.gartara.NewRace").putExtra("com.parse.Data",
                    new JSONObject().put("idCorrida", raceId).put("distance", 1).toString()));
            await("offer", () -> shadowOf(app).peekNextStartedActivity() != null);
            AceitarActivity activity = offer(nextAppStarted());
            assertFalse(prefs().isFlagEnabled());
            if (refuse) {
                click(activity, R.id.btRecusar);
            } else {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
            }
            assertBackAtRadar(activity);
            await("unpinned", () -> ParseQuery.getQuery("Corrida").fromLocalDatastore()
                    .whereEqualTo("objectId", raceId).count() == 0);
        }
    }
}
