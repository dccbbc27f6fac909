package com.gartara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.gartara.data.NamedAmount;
import com.gartara.data.SnappyStorage;
import com.gartara.services.LocationService;
import com.gartara.ui.FinalizarCorrida;
import com.gartara.ui.RadarActivity;
import com.gartara.ui.race.CancelouActivity;
import com.gartara.ui.race.MapRace;
import com.gartara.utils.AppConstants;
import com.gartara.utils.RideStatus;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** Job 8: the race in progress (MapRace). */
public class RaceProgressTest extends RaceTest {
    private LocationService service;
    private ActivityController<MapRace> controller;

    /** MapRace as AceitarActivity opens it, with the host's part: the location service it starts and binds. */
    private MapRace openMap(Intent intent) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Running since the radar and the offer started it (a plain start command).
        service = Robolectric.setupService(LocationService.class);
        service.onStartCommand(new Intent(app, LocationService.class), 0, 1);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, LocationService.class),
                new ComponentName(app, LocationService.class), service.onBind(null));
        controller = Robolectric.buildActivity(MapRace.class, intent).setup();
        MapRace activity = controller.get();
        Intent tracking;
        do {
            tracking = shadowOf(app).getNextStartedService();
        } while (!tracking.hasExtra("realTime"));
        service.onStartCommand(tracking, 0, 1);
        await("race shown", () -> text(activity, R.id.textOrigem).length() > 0);
        return activity;
    }

    private MapRace openMap(String raceId) throws Exception {
        return openMap(new Intent(app, MapRace.class).putExtra(AppConstants.keyObjectId, raceId));
    }

    /** A GPS fix, 5 min after the last (the interval the service asked for when the radar started it). */
    private void moveTo(double lat, double lng) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(301));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog clickInDialog(MapRace activity, int id, int item) {
        click(activity, id);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void raceShowsTracksContactsAndFinishes() throws Exception {
        String raceId = acceptedRace();
        MapRace activity = openMap(raceId);
        assertEquals("Rua da Aurora, 100", text(activity, R.id.textOrigem));
        assertEquals("Maria Passageira", text(activity, R.id.textPassageiro));
        assertEquals("Pagamento em Dinheiro", text(activity, R.id.textPagamento));

        moveTo(-8.0631, -34.8711);
        moveTo(-8.0631, -34.8811);
        NamedAmount tracked = SnappyStorage.getInstance(app).getById(NamedAmount.class, raceId);
        assertEquals(1100, tracked.amount, 10);

        clickInDialog(activity, R.id.btContato, 1);
        Intent call = nextStarted(activity);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:987654321", call.getDataString());
        clickInDialog(activity, R.id.btContato, 2);
        assertEquals("sms:81987654321", nextStarted(activity).getDataString());

        click(activity, R.id.btFinalizar);
        Intent finish = nextStarted(activity);
        assertEquals(FinalizarCorrida.class.getName(), finish.getComponent().getClassName());
        assertEquals(raceId, finish.getStringExtra(AppConstants.keyRaceIdExtra));
        assertTrue(activity.isFinishing());
        // Tracking stopped, the distance kept for the price.
        moveTo(-8.0531, -34.8811);
        assertEquals(tracked.amount, SnappyStorage.getInstance(app).getById(NamedAmount.class, raceId).amount, 0);
    }

    private void passengerCancels(String raceId) throws Exception {
        app.sendBroadcast(new Intent("com.gartara.CancelRace").putExtra("com.parse.Data",
                new JSONObject().put("idCorrida", raceId).toString()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertBackAtRadar(MapRace activity) {
        assertEquals(RadarActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals("O passageiro cancelou a corrida", lastToast());
        assertFalse(prefs().isStatusFlag());
    }

    @Test
    public void driverOrPassengerCancels() throws Exception {
        // The driver cancels.
        String raceId = acceptedRace();
        MapRace activity = openMap(raceId);
        click(activity, R.id.btCancelar);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent reason = nextStarted(activity);
        assertEquals(CancelouActivity.class.getName(), reason.getComponent().getClassName());
        assertEquals(raceId, reason.getStringExtra(AppConstants.keyRaceIdExtra));
        controller.destroy();
        assertFalse(prefs().isStatusFlag());
        await("cancelled by the driver", () -> RideStatus.statusIdDriverCancelled.equals(
                Backend.get("Corrida", raceId).getJSONObject("status").getString("objectId")));

        // The passenger cancels another race, then this one, with MapRace open.
        String second = acceptedRace();
        activity = openMap(second);
        passengerCancels(raceId);
        assertFalse(activity.isFinishing());
        passengerCancels(second);
        assertBackAtRadar(activity);
        controller.destroy();

        // ... and with MapRace closed: the receiver opens it to say so.
        String third = acceptedRace();
        passengerCancels(third);
        Intent opened = nextAppStarted();
        assertEquals(MapRace.class.getName(), opened.getComponent().getClassName());
        assertBackAtRadar(Robolectric.buildActivity(MapRace.class, opened).setup().get());
    }
}
