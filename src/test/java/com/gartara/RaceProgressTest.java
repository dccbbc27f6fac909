package com.gartara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import android.widget.EditText;

import com.gartara.data.NamedAmount;
import com.gartara.data.SnappyStorage;
import com.gartara.services.LocationService;
import com.gartara.ui.AvisoCancelamentos;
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

/** Jobs 8 and 10: the race in progress (MapRace); the reason for the driver's cancel, then the notice. */
public class RaceProgressTest extends RaceTest {
    private LocationService service;
    private ActivityController<MapRace> controller;

    /** As AceitarActivity opens it; the test does the host's part for the location service. */
    private MapRace openMap(Intent intent) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Running since the radar and the offer started it.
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

    /** A GPS fix 5 min after the last (the interval asked for when the radar started the service). */
    private void moveTo(double lat, double lng) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(301));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(10);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent contact(MapRace activity, int item) {
        click(activity, R.id.btContato);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        return nextStarted(activity);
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
        assertEquals(1100, SnappyStorage.getInstance(app).getById(NamedAmount.class, raceId).amount, 10);

        Intent call = contact(activity, 1);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:987654321", call.getDataString());
        assertEquals("sms:81987654321", contact(activity, 2).getDataString());

        click(activity, R.id.btFinalizar);
        Intent finish = assertOpens(FinalizarCorrida.class, nextStarted(activity));
        assertEquals(raceId, finish.getStringExtra(AppConstants.keyRaceIdExtra));
        assertTrue(activity.isFinishing());
        // The distance stays for the price.
        assertNotNull(SnappyStorage.getInstance(app).getById(NamedAmount.class, raceId));
    }

    private void passengerCancels(String raceId) throws Exception {
        app.sendBroadcast(new Intent("com.gartara.CancelRace").putExtra("com.parse.Data",
                new JSONObject().put("idCorrida", raceId).toString()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertBackAtRadar(MapRace activity) {
        assertOpens(RadarActivity.class, nextStarted(activity));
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
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent reason = assertOpens(CancelouActivity.class, nextStarted(activity));
        assertEquals(raceId, reason.getStringExtra(AppConstants.keyRaceIdExtra));
        controller.destroy();
        assertFalse(prefs().isStatusFlag());
        await("cancelled by the driver", () -> RideStatus.statusIdDriverCancelled.equals(statusOf(raceId)));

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
        Intent opened = assertOpens(MapRace.class, nextAppStarted());
        assertBackAtRadar(Robolectric.buildActivity(MapRace.class, opened).setup().get());
    }

    private static final String REASON = "justificativa_cancelamento_motorista";

    /** As MapRace opens it after the driver's cancel. */
    private CancelouActivity reasonScreen(String raceId) {
        Intent intent = new Intent(app, CancelouActivity.class).putExtra(AppConstants.keyRaceIdExtra, raceId);
        return Robolectric.buildActivity(CancelouActivity.class, intent).setup().get();
    }

    private void send(CancelouActivity activity, String raceId, String reason) throws Exception {
        click(activity, R.id.btEnviar);
        assertOpens(AvisoCancelamentos.class, nextStarted(activity));
        await("reason saved", () -> reason.equals(Backend.get("Corrida", raceId).optString(REASON)));
    }

    @Test
    public void typedJustificationIsSavedThenNoticeOpensRadar() throws Exception {
        String raceId = acceptedRace();
        CancelouActivity activity = reasonScreen(raceId);
        ((EditText) activity.findViewById(R.id.editJustificativa)).setText("Pneu furado no caminho");
        send(activity, raceId, "Pneu furado no caminho");

        AvisoCancelamentos notice = Robolectric.buildActivity(AvisoCancelamentos.class).setup().get();
        click(notice, R.id.btOk);
        assertOpens(RadarActivity.class, nextStarted(notice));
        assertTrue(notice.isFinishing());
    }

    @Test
    public void chosenReasonOrMessages() throws Exception {
        String raceId = acceptedRace();
        CancelouActivity activity = reasonScreen(raceId);
        click(activity, R.id.btEnviar);
        assertEquals("Selecione uma opção", lastToast());
        click(activity, R.id.other_reason);
        click(activity, R.id.btEnviar);
        assertEquals("Preencha a justificativa", lastToast());
        assertNull(nextStarted(activity));
        assertFalse(Backend.get("Corrida", raceId).has(REASON));

        click(activity, R.id.reason_passenger_absent);
        send(activity, raceId, "Passageiro não apareceu");
    }
}
