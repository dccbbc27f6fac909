/*
 * Runs LocationService under Robolectric with simulated GPS fixes and checks which fixes are saved
 * to the preferences and the backend, and how much race distance is summed. start grants
 * permissions, checks that the manifest resolves the service, then creates and starts it. fix
 * moves the main looper clock on, injects a fix through gpsFix and idles the looper, so the
 * service's listeners have run before any assertion. A later onStartCommand carrying realTime and
 * a race id begins tracking a new race on the same service.
 */
package com.gartara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import com.gartara.services.LocationService;
import com.gartara.utils.AppConstants;
import com.mapbox.mapboxsdk.geometry.LatLng;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;

public class LocationServiceTest extends AppTest {
    /** About 100 m of latitude. */
    private static final double HUNDRED_M = 100 / 111195.0;

    private LocationService start(Intent intent) {
        shadowOf(app).grantPermissions(HomeTest.PERMISSIONS);
        assertNotNull(app.getPackageManager().resolveService(intent, 0));
        return Robolectric.buildService(LocationService.class, intent).create().startCommand(0, 1).get();
    }

    /** A fix from the GPS five minutes after the last, delivered to the listeners the service registered. */
    private void fix(double lat, double lng, float accuracy) {
        // Moving the clock on also runs any delayed work the service posted in the meantime.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        gpsFix(lat, lng, accuracy);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void serviceSavesFixesAndSumsTheRaceDistance() throws Exception {
        String id = logInDriver(new JSONObject());
        LocationService service = start(new Intent(app, LocationService.class).putExtra("realTime", true)
                .putExtra(AppConstants.keyCurrentRaceId, Backend.unique("race")));
        Notification running = shadowOf(service).getLastForegroundNotification();
        assertEquals("Gartara em execução", running.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Desligar", running.actions[0].title.toString());

        // HUNDRED_M is 100 / 111195 of a degree, since one degree of latitude is about 111 195 m;
        // 21 steps are therefore about 2.1 km.
        double lat = -8.05, lng = -34.9;
        fix(lat, lng, 10);
        fix(lat + HUNDRED_M, lng, 10);
        fix(lat + 21 * HUNDRED_M, lng, 10); // a jump of 2 km: dropped
        fix(lat + 21.5 * HUNDRED_M, lng, 10);
        double last = lat + 21.5 * HUNDRED_M;
        assertEquals(last, app.getPreferences().getLocation().getLatitude(), 1e-9);
        await("position on the driver's row", () -> {
            JSONObject row = Backend.get("Taxista", id);
            return row.has("timeUpLocation") && Math.abs(row.getJSONObject("localizacao").getDouble("latitude") - last) < 1e-6;
        });

        // The 2 km jump adds nothing, but it still becomes the point the next fix is measured
        // from: 100 m + 50 m = 150 m.
        assertEquals(150, service.collectDistance(false), 1);
        fix(last + HUNDRED_M, lng, 10);
        // After collectDistance(false) a further fix adds nothing, and reading again still returns
        // 150.
        assertEquals("not tracked any more", 150, service.collectDistance(false), 1);

        // The driver turns the app off from the notification.
        running.actions[0].actionIntent.send();
        // Idling delivers the action's pending intent. The service then clears its notification
        // and kills the process.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).size());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void onlyGoodFixesCountAndEachRaceStartsAfresh() throws Exception {
        logInDriver(new JSONObject());
        LocationService service = start(new Intent(app, LocationService.class));
        double lat = -8.05, lng = -34.9;
        // Not tracking: the fix is saved, no distance is kept.
        fix(lat, lng, 10);
        fix(lat + HUNDRED_M, lng, 10);
        assertEquals(lat + HUNDRED_M, app.getPreferences().getLocation().getLatitude(), 1e-9);
        // With no race running nothing is summed, so the result is 0.
        assertEquals(0, service.collectDistance(false), 0);

        // A race: invalid and inaccurate fixes are neither saved nor counted.
        String race = Backend.unique("race");
        service.onStartCommand(new Intent(app, LocationService.class).putExtra("realTime", true)
                .putExtra(AppConstants.keyCurrentRaceId, race), 0, 2);
        fix(lat, lng, 10);
        // Latitude 95 is out of range, so the fix is invalid.
        fix(95, lng, 10);
        // Accuracy 100 is rejected while 99 is accepted further on, so the limit lies between
        // them.
        fix(lat + 3 * HUNDRED_M, lng, 100);
        LatLng saved = app.getPreferences().getLocation();
        // Only the race's first fix was saved.
        assertEquals(lat, saved.getLatitude(), 1e-9);
        fix(lat + HUNDRED_M, lng, 99);
        // Only the step from lat to lat + HUNDRED_M was counted: 100 m.
        assertEquals(100, service.collectDistance(false), 1);

        // The next race measures from its own first fix, not from the last race's last point.
        service.onStartCommand(new Intent(app, LocationService.class).putExtra("realTime", true)
                .putExtra(AppConstants.keyCurrentRaceId, Backend.unique("race")), 0, 3);
        fix(lat + 10 * HUNDRED_M, lng, 10);
        fix(lat + 11 * HUNDRED_M, lng, 10);
        // 100 m is the span between this race's two fixes, not the 1 km from the previous race's
        // last point.
        assertEquals(100, service.collectDistance(true), 1);
    }
}
