/*
 * Checks the lost-races flow end to end. AutoUpdateService searches the backend around the saved
 * location and replaces the local "lost races" pin with what it finds. The radar home and
 * LostRacesActivity both read from that pin. pinOldRace leaves a pinned row that is no longer
 * lost, which proves the pin is replaced rather than added to. Each test picks a random spot of
 * its own, latitude in [-70, -50) and longitude in [-170, 170), so races left on the shared
 * backend by other runs fall outside the search radius.
 */
package com.gartara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gartara.services.AutoUpdateService;
import com.gartara.ui.LostRacesActivity;
import com.gartara.ui.RadarActivity;
import com.gartara.utils.AppConstants;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

public class LostRacesTest extends AppTest {
    /** A spot of this test's own, far from anyone else's races (getLostRaces looks 20 km around). */
    private final double lat = -70 + new Random().nextDouble() * 20, lng = -170 + new Random().nextDouble() * 340;

    private static Set<String> pinnedIds() throws Exception {
        Set<String> ids = new HashSet<>();
        // Reads the local datastore under the pin, not the backend.
        for (ParseObject race : ParseQuery.getQuery("Corrida").fromPin(AppConstants.keyPinLostRaces).find()) {
            ids.add(race.getObjectId());
        }
        return ids;
    }

    private static long timerThreads() {
        // java.util.Timer names its threads "Timer-" plus a number, so this counts the live
        // timers.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    /** A race pinned by an earlier run of the task, which is no longer lost on the backend. */
    private void pinOldRace() throws Exception {
        String old = HomeTest.createRace("nZm9e4LRuk", Backend.unique("Rua Antiga "), lat, lng, new JSONObject());
        // The row is pinned locally before its status changes on the backend, so the pin still
        // holds it until the service runs again.
        ParseQuery.getQuery("Corrida").get(old).pin(AppConstants.keyPinLostRaces);
        Backend.update("Corrida", old, new JSONObject().put("status", Backend.pointer("StatusCorrida", "sBGLbWBwJs")));
    }

    @Test
    public void taskPinsTheLostRacesAndHomeAndListShowThem() throws Exception {
        logInDriver(new JSONObject());
        shadowOf(app).grantPermissions(HomeTest.PERMISSIONS);
        pinOldRace();
        String older = Backend.unique("Rua Velha ");
        String olderId = HomeTest.createRace("nZm9e4LRuk", older, lat, lng, new JSONObject());
        // Still lost since the last run: stays pinned.
        ParseQuery.getQuery("Corrida").get(olderId).pin(AppConstants.keyPinLostRaces);
        String newer = Backend.unique("Rua Nova ");
        // 0.01° north is about 1.1 km, well inside the radius.
        String newerId = HomeTest.createRace("nZm9e4LRuk", newer, lat + 0.01, lng, new JSONObject());
        app.getPreferences().saveLocation(new LatLng(lat, lng));

        RadarActivity radar = HomeTest.startRadar();
        // The host starts the service the home asked for.
        Intent update = shadowOf(app).getNextStartedService();
        // The radar may start other services first; they are skipped until AutoUpdateService turns
        // up.
        while (!update.getComponent().getClassName().equals(AutoUpdateService.class.getName())) {
            update = shadowOf(app).getNextStartedService();
        }
        assertNotNull(app.getPackageManager().resolveService(update, 0));
        // Robolectric does not run started services on its own, so the test creates this one from
        // the recorded intent.
        Robolectric.buildService(AutoUpdateService.class, update).create();
        await("home shows the newest lost race", () -> text(radar, R.id.addressRaceNotAccept).equals(newer));
        // The pin now holds exactly the two lost races: the old row is gone and olderId is kept.
        await("pin replaced", () -> pinnedIds().equals(new HashSet<>(Arrays.asList(newerId, olderId))));

        click(radar, R.id.openLostRaces);
        LostRacesActivity list = Robolectric.buildActivity(LostRacesActivity.class, nextStarted(radar)).setup().get();
        await("list", () -> !visible(list, R.id.progressBar));
        ListView listView = (ListView) list.findViewById(R.id.listView);
        assertEquals(2, listView.getAdapter().getCount());
        // The list shows the newest race first.
        assertEquals(newer, rowAddress(listView, 0));
        assertEquals(older, rowAddress(listView, 1));
    }

    private static String rowAddress(ListView listView, int position) {
        // Takes the row view from the adapter directly, so no layout pass is needed.
        View row = listView.getAdapter().getView(position, null, listView);
        return ((TextView) row.findViewById(R.id.textEndereco)).getText().toString();
    }

    @Test
    public void anEmptyAnswerClearsThePinAndTheListShowsItsEmptyView() throws Exception {
        logInDriver(new JSONObject());
        pinOldRace();
        app.getPreferences().saveLocation(new LatLng(lat, lng));
        // Baseline thread count taken before the service exists.
        long timers = timerThreads();
        ServiceController<AutoUpdateService> service = Robolectric.buildService(AutoUpdateService.class).create();
        // The old race stays pinned until the service's search comes back with nothing lost.
        await("pin emptied", () -> pinnedIds().isEmpty());
        service.destroy();
        // Destroying the service must stop both of its timers, bringing the count back to the
        // baseline.
        await("both timers stop with the service", () -> timerThreads() == timers);

        LostRacesActivity list = Robolectric.buildActivity(LostRacesActivity.class).setup().get();
        await("empty view", () -> visible(list, R.id.empty));
        // With nothing pinned, no adapter is set, and the empty view shows instead.
        assertNull(((ListView) list.findViewById(R.id.listView)).getAdapter());
    }
}
