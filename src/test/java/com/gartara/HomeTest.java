/*
 * Tests the radar home screen. The home copies the driver's backend row into preferences, switches
 * availability and starts or stops the tracking service, asks for location and account
 * permissions, and routes a driver who is in a race to the race map. It also shows the last race,
 * fetched once from the backend and then taken from its pin. startRadar, createRace, driver and
 * PERMISSIONS are static so other tests can reuse them; a home only tracks once PERMISSIONS are
 * granted.
 */
package com.gartara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;

import com.gartara.data.Message2;
import com.gartara.data.SnappyStorage;
import com.gartara.ui.FinalizarCorrida;
import com.gartara.ui.RadarActivity;
import com.gartara.ui.account.ContaActivity;
import com.gartara.ui.historic.HistoricoActivity;
import com.gartara.ui.race.MapRace;
import com.gartara.ui.recharge.RecargaActivity;
import com.gartara.utils.AppConstants;
import com.gartara.utils.RideStatus;
import com.parse.ParseQuery;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;


public class HomeTest extends AppTest {
    /**
     * The three permissions the home requests; a test checks that exactly three are asked for.
     */
    static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.GET_ACCOUNTS};

    /** Starts the home as the launcher does. */
    static RadarActivity startRadar() {
        return Robolectric.buildActivity(RadarActivity.class).setup().get();
    }

    /** A race in the backend; extra fields such as its driver and total. */
    static String createRace(String status, String origin, double lat, double lng, JSONObject extra) throws Exception {
        // Fills the caller's extra object with the status pointer, origin text, geo point and a
        // fixed date, then creates the row, so the same JSONObject is changed.
        return Backend.create("Corrida", extra.put("status", Backend.pointer("StatusCorrida", status))
                .put("origem", origin).put("origemGeoPoint", Backend.geo(lat, lng))
                .put("data", new JSONObject().put("__type", "Date").put("iso", "2026-03-05T15:30:00.000Z")));
    }

    static JSONObject driver(String id) throws Exception {
        // Extra fields that tie a race to the given driver.
        return new JSONObject().put("taxista", Backend.pointer("Taxista", id));
    }

    @Test
    public void homeInitialisesDriverShowsStatusAndSwitchesAvailability() throws Exception {
        // These backend fields must reach the preferences once the driver is initialised: credits,
        // test account and background loading.
        String id = logInDriver(new JSONObject().put("creditos", 7).put("conta_teste", true)
                .put("carregar_corrida_background", true));
        String street = Backend.unique("Rua da Aurora ");
        // This race belongs to the driver and has a total, and the home is expected to show it as
        // the last race with "R$ 12,50".
        createRace("DPf7qKDK3c", street, -8.05, -34.88, driver(id).put("total", 12.5));
        String lostStreet = Backend.unique("Rua Perdida ");
        // A race pinned under the lost-races label is what the home shows as a race not accepted.
        ParseQuery.getQuery("Corrida").get(createRace("nZm9e4LRuk", lostStreet, -8.05, -34.88, new JSONObject()))
                .pin(AppConstants.keyPinLostRaces);
        // One stored message, which the home counts as the single unread message.
        SnappyStorage.getInstance(app).save(new Message2(Backend.unique("m"), "Aviso", "Texto", false, ""));
        // Permissions are granted before setup, so the home starts tracking without asking.
        shadowOf(app).grantPermissions(PERMISSIONS);

        ActivityController<RadarActivity> home = Robolectric.buildActivity(RadarActivity.class).setup();
        RadarActivity radar = home.get();
        // The city name appearing marks the end of the asynchronous driver initialisation.
        await("driver initialised", () -> "Recife".equals(app.getPreferences().getCityName()));
        assertEquals(Backend.RECIFE, app.getPreferences().getCityId());
        assertEquals(7, app.getPreferences().getCredits());
        assertTrue(app.getPreferences().isTestAccount() && app.getPreferences().isLoadRaceBackground());
        // ServiceHost.running being non-null means the tracking service is running.
        assertNotNull("tracking", ServiceHost.running);
        await("driver free on the backend", () -> Backend.get("Taxista", id).optBoolean("livre"));
        assertTrue(app.getPreferences().isAvailable());
        assertEquals("Livre", text(radar, R.id.textAvaliable));
        await("last race", () -> text(radar, R.id.lastRaceAdress).equals(street));
        assertEquals("R$ 12,50", text(radar, R.id.priceLastRace));
        await("lost race", () -> text(radar, R.id.addressRaceNotAccept).equals(lostStreet));
        assertEquals("Você tem 1 nova mensagem não lida", text(radar, R.id.infoNewMessage));

        // Switching to busy updates the label and the preference, stops the service and clears the
        // free flag on the backend.
        click(radar, R.id.switchStatus);
        assertEquals("Ocupado", text(radar, R.id.textAvaliable));
        assertFalse(app.getPreferences().isAvailable());
        assertNull("stopped, and no binding keeps it", ServiceHost.running);
        await("driver busy on the backend", () -> !Backend.get("Taxista", id).optBoolean("livre"));

        // Ocupado, then History, then Radar: the home already open comes back to the front, still busy.
        click(radar, R.id.btHistorico);
        HistoricoActivity history = Robolectric.buildActivity(HistoricoActivity.class, nextStarted(radar)).setup().get();
        click(history, R.id.btHome);
        Intent back = nextStarted(history);
        assertEquals(RadarActivity.class.getName(), back.getComponent().getClassName());
        // The home button reorders the existing home to the front instead of making a new one; the
        // lifecycle is then replayed on the same controller to mimic that.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        home.pause().stop().restart().start().resume();
        // Coming back to the front must keep the busy state, not reset the driver to free.
        assertEquals("Ocupado", text(radar, R.id.textAvaliable));
        assertFalse(Backend.get("Taxista", id).optBoolean("livre"));

        click(radar, R.id.switchStatus);
        assertEquals("Livre", text(radar, R.id.textAvaliable));
        assertNotNull(ServiceHost.running);
        await("driver free again", () -> Backend.get("Taxista", id).optBoolean("livre"));

        click(radar, R.id.btRecharge);
        assertEquals(RecargaActivity.class.getName(), nextStarted(radar).getComponent().getClassName());
        click(radar, R.id.btConta);
        assertEquals(ContaActivity.class.getName(), nextStarted(radar).getComponent().getClassName());
        click(radar, R.id.btHome);
        // The home button on the home itself starts nothing.
        assertNull(nextStarted(radar));
    }

    @Test
    public void driverInARaceGoesToTheRaceAndInvalidInstallationIsWarned() throws Exception {
        logInDriver(new JSONObject());
        // With the in-race flag set, the home starts the race map as a meeting request, finishes
        // itself and marks the driver unavailable.
        app.getPreferences().setInRace(true);
        RadarActivity radar = Robolectric.buildActivity(RadarActivity.class).setup().get();
        Intent next = nextStarted(radar);
        assertEquals(MapRace.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(AppConstants.keyMeetingRequest, false));
        assertTrue(radar.isFinishing());
        assertFalse(app.getPreferences().isAvailable());

        // The row says another phone is in use: initDriver marks it, and the next home warns.
        app.getPreferences().setInRace(false);
        // The flag on the driver row makes initialisation mark this installation invalid.
        logInDriver(new JSONObject().put("check_other_installations", true));
        shadowOf(app).grantPermissions(PERMISSIONS);
        startRadar();
        await("installation marked", () -> app.getPreferences().isInstallationInvalid());
        // The home that does the marking shows no warning; only the next home, which finds the
        // mark already set, shows it.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        startRadar();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Instalação não é válida", shadowOf(dialog).getTitle().toString());
        // The warning cannot be dismissed by cancelling.
        assertFalse(shadowOf(dialog).isCancelable());
    }

    @Test
    public void permissionsAreAskedAndTheAnswerDecidesTracking() throws Exception {
        logInDriver(new JSONObject());
        RadarActivity radar = startRadar();
        String[] asked = shadowOf(radar).getLastRequestedPermission().requestedPermissions;
        assertEquals(3, asked.length);
        assertNull("not tracking", ServiceHost.running);
        // Without granted permissions nothing is tracked, yet the driver still counts as
        // available.
        assertTrue(app.getPreferences().isAvailable());

        // Denied, with the rationale to show: the explanation; OK asks again.
        int[] denied = {-1, -1, -1};
        // With the rationale to show, a denial opens an explanation whose OK button asks for all
        // three permissions again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        radar.onRequestPermissionsResult(100, asked, denied);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(3, shadowOf(radar).getLastRequestedPermission().requestedPermissions.length);
        // Denied for good: only a toast.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, false);
        radar.onRequestPermissionsResult(100, asked, denied);
        assertTrue(lastToast().startsWith("Para ativar as permissões"));
        assertNull(ServiceHost.running);

        // Granted, as the system answers: tracking starts and the driver is initialised.
        shadowOf(app).grantPermissions(PERMISSIONS);
        radar.onRequestPermissionsResult(100, asked, new int[]{0, 0, 0});
        assertNotNull(ServiceHost.running);
        await("driver initialised", () -> "Recife".equals(app.getPreferences().getCityName()));
    }

    @Test
    public void lastRaceComesFromTheBackendOnceThenFromItsPin() throws Exception {
        String id = logInDriver(new JSONObject());
        shadowOf(app).grantPermissions(PERMISSIONS);
        RadarActivity empty = startRadar();
        await("no last race", () -> visible(empty, R.id.lastRaceEmpty));
        // With no race found, the flag to fetch the last race stays set, so the next home asks the
        // backend again.
        assertTrue(app.getPreferences().hasNewLastRace());

        String first = Backend.unique("Rua Um ");
        createRace("DPf7qKDK3c", first, -8.05, -34.88, driver(id));
        RadarActivity radar = startRadar();
        await("last race", () -> text(radar, R.id.lastRaceAdress).equals(first));
        // Once the last race is fetched it is pinned and the flag cleared.
        await("pinned", () -> !app.getPreferences().hasNewLastRace());

        // A newer race on the backend is not asked for again: the pin is shown.
        createRace("DPf7qKDK3c", Backend.unique("Rua Dois "), -8.05, -34.88, driver(id));
        RadarActivity again = startRadar();
        await("last race from the pin", () -> text(again, R.id.lastRaceAdress).equals(first));

        // The driver finishes a race in the app: the next home shows it.
        String third = Backend.unique("Rua Três ");
        // The race is pinned locally before the finish screen opens, so the screen can load it
        // without a backend lookup.
        String raceId = createRace(RideStatus.statusIdNotFinished, third, -8.05, -34.88, driver(id));
        ParseQuery.getQuery("Corrida").get(raceId).pin();
        FinalizarCorrida finish = Robolectric.buildActivity(FinalizarCorrida.class,
                new Intent(app, FinalizarCorrida.class).putExtra(AppConstants.keyRaceIdExtra, raceId)).setup().get();
        await("price", () -> visible(finish, R.id.viewManualPrice));
        // "1000" is typed as 10.00, which the finish screen saves as the total.
        FinishRaceTest.type(finish, "1000");
        click(finish, R.id.btInserirValor);
        await("finished", finish::isFinishing);
        // The home is started from the finish screen's own intent, and it must now show the race
        // just finished as the last race.
        RadarActivity after = Robolectric.buildActivity(RadarActivity.class, nextStarted(finish)).setup().get();
        await("finished race", () -> text(after, R.id.lastRaceAdress).equals(third));
    }
}
