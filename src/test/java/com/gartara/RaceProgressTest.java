/*
 * Tests the race in progress and the cancel path that follows it. A race from
 * RaceTest.acceptedRace is opened in MapRace with location tracking running. It is then fed
 * simulated GPS fixes, contact actions and finish or cancel clicks. FinalizarCorrida,
 * CancelouActivity and AvisoCancelamentos are built from the intents each screen started. The
 * controller field keeps the current MapRace so a test can destroy it between cases. Backend
 * changes such as the cancel status or the saved reason are awaited, because they are written
 * asynchronously.
 */
package com.gartara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;

import com.gartara.data.NamedAmount;
import com.gartara.data.SnappyStorage;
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

/** The race in progress (MapRace); the reason for the driver's cancel, then the notice. */
public class RaceProgressTest extends RaceTest {
    /**
     * Set by openMap and destroyed in driverOrPassengerCancels before the next race is opened.
     */
    private ActivityController<MapRace> controller;

    /** As AceitarActivity opens it, with tracking started at the normal interval by the home and the offer. */
    private MapRace openMap(Intent intent) throws Exception {
        shadowOf(app).grantPermissions(HomeTest.PERMISSIONS);
        app.startLocationTracking();
        controller = Robolectric.buildActivity(MapRace.class, intent).setup();
        MapRace activity = controller.get();
        // Race data loads asynchronously, and a filled origin marks it as shown.
        await("race shown", () -> text(activity, R.id.textOrigem).length() > 0);
        return activity;
    }

    private MapRace openMap(String raceId) throws Exception {
        return openMap(new Intent(app, MapRace.class).putExtra(AppConstants.keyObjectId, raceId));
    }

    /** Rides north from the race's origin at 30 km/h, a GPS fix every 10 s, for 12 minutes (about 5.97 km). */
    private void ride() {
        // 73 fixes 10 s apart give 72 steps of 0.00075 degree of latitude. That is 0.054 degree,
        // about 6.0 km, covered in 720 s, which is 12 minutes.
        for (int i = 0; i <= 72; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            gpsFix(-8.0631 + i * 0.00075, -34.8711, 10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent contact(MapRace activity, int item) {
        click(activity, R.id.btContato);
        // In the contact dialog, item 1 starts the call and item 2 the SMS, as the test below uses
        // them.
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

        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The GPS request interval of 10000 ms matches the 10 s spacing of the fixes in ride().
        assertEquals(10000, shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
        ride();
        // The travelled distance is stored in metres under the race id. The check allows 120
        // either side of 5970.
        assertEquals(5970, SnappyStorage.getInstance(app).getById(NamedAmount.class, raceId).amount, 120);

        Intent call = contact(activity, 1);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call dials the passenger's phone without its first two digits, while the SMS uses
        // all eleven.
        assertEquals("tel:987654321", call.getDataString());
        assertEquals("sms:81987654321", contact(activity, 2).getDataString());

        click(activity, R.id.btFinalizar);
        Intent finish = assertOpens(FinalizarCorrida.class, nextStarted(activity));
        assertEquals(raceId, finish.getStringExtra(AppConstants.keyRaceIdExtra));
        assertTrue(activity.isFinishing());
        // The price for the distance: R$ 3 + R$ 2 a km in Recife, the city the home stored.
        prefs().setCityId(Backend.RECIFE);
        FinalizarCorrida price = Robolectric.buildActivity(FinalizarCorrida.class, finish).setup().get();
        await("price", () -> visible(price, R.id.viewAutomaticPrice));
        // 3 + 2 × 5.97 km gives 14.94. substring(3) drops the three-character currency prefix, and
        // 0.25 absorbs the distance tolerance.
        assertEquals(14.94, Double.parseDouble(text(price, R.id.totalRace).substring(3)), 0.25);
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
        assertFalse(prefs().isInRace());
    }

    @Test
    public void driverOrPassengerCancels() throws Exception {
        // The driver cancels.
        String raceId = acceptedRace();
        MapRace activity = openMap(raceId);
        click(activity, R.id.btCancelar);
        // The positive button confirms the cancel question.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent reason = assertOpens(CancelouActivity.class, nextStarted(activity));
        assertEquals(raceId, reason.getStringExtra(AppConstants.keyRaceIdExtra));
        // Destroying the screen frees controller for the next race before the asynchronous status
        // check.
        controller.destroy();
        assertFalse(prefs().isInRace());
        await("cancelled by the driver", () -> RideStatus.statusIdDriverCancelled.equals(statusOf(raceId)));

        // The passenger cancels another race, then this one, with MapRace open.
        String second = acceptedRace();
        activity = openMap(second);
        // A cancel for a race other than the one shown leaves MapRace open.
        passengerCancels(raceId);
        assertFalse(activity.isFinishing());
        passengerCancels(second);
        assertBackAtRadar(activity);
        controller.destroy();

        // ... and with MapRace closed: the receiver opens it to say so.
        String third = acceptedRace();
        // No MapRace is open now, so the receiver starts one itself, and the test reads that
        // intent with nextAppStarted.
        passengerCancels(third);
        Intent opened = assertOpens(MapRace.class, nextAppStarted());
        assertBackAtRadar(Robolectric.buildActivity(MapRace.class, opened).setup().get());
    }

    /**
     * Backend field that holds the driver's cancel justification.
     */
    private static final String REASON = "justificativa_cancelamento_motorista";

    /** As MapRace opens it after the driver's cancel. */
    private CancelouActivity reasonScreen(String raceId) {
        Intent intent = new Intent(app, CancelouActivity.class).putExtra(AppConstants.keyRaceIdExtra, raceId);
        return Robolectric.buildActivity(CancelouActivity.class, intent).setup().get();
    }

    private void send(CancelouActivity activity, String raceId, String reason) throws Exception {
        click(activity, R.id.btEnviar);
        assertOpens(AvisoCancelamentos.class, nextStarted(activity));
        // The reason is saved in the background, so the backend row is polled until it matches.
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
        // Sending with no option chosen only shows a toast.
        assertEquals("Selecione uma opção", lastToast());
        click(activity, R.id.other_reason);
        click(activity, R.id.btEnviar);
        assertEquals("Preencha a justificativa", lastToast());
        // Neither rejected send opens a screen or writes a reason.
        assertNull(nextStarted(activity));
        assertFalse(Backend.get("Corrida", raceId).has(REASON));

        click(activity, R.id.reason_passenger_absent);
        // A preset option is saved using its label as the reason.
        send(activity, raceId, "Passageiro não apareceu");
    }
}
