/*
 * Base class for the app's Robolectric tests. Before each test it takes the running
 * MotaxisApplication and clears ServiceHost; after each test it resets Parse, SnappyStorage and
 * MapRace's race flag, so no state carries from one test into the next. Subclasses build fixtures
 * with logInDriver and gpsFix, drive screens through click and the view helpers, and wait on
 * asynchronous work with await, which runs queued main-looper tasks between polls.
 */
package com.gartara;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.gartara.data.SnappyStorage;
import com.gartara.ui.race.MapRace;
import com.parse.ParseTestAccess;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/**
 * Runs the app's own MotaxisApplication against the backend stand-in, in the app's locale.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "pt-rBR")
public abstract class AppTest {
    protected MotaxisApplication app;

    @Before
    public void startApp() {
        // The cast holds only because the test application is MotaxisApplication; Robolectric
        // creates a fresh one for every test.
        app = (MotaxisApplication) RuntimeEnvironment.getApplication();
        ServiceHost.clear();
    }

    @After
    public void stopApp() {
        ParseTestAccess.reset();
        SnappyStorage.destroy();
        // Destroying the stored data and also dropping the static instance makes the next test
        // build SnappyStorage anew rather than reuse this test's object.
        SnappyStorage.instance = null;
        // The flag is static and outlives the activity, so a race left open here would appear
        // active in the next test.
        MapRace.raceActive = false;
    }

    /** Idles the main looper until the condition holds, for at most 15 s. */
    protected static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        // The condition is checked only after the looper is idled, so callbacks already posted to
        // the main thread run before the check; the 20 ms sleep gives other threads time between
        // polls.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // An exception thrown by the condition is not caught, so it ends the test at once
            // rather than being retried.
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** A driver made in the backend, logged in through Parse and stored as the app stores it. */
    protected String logInDriver(JSONObject extra) throws Exception {
        // A random suffix keeps each driver's email distinct from the rows earlier tests left on
        // the server, e.g. "driver" plus eight hex characters.
        String email = Backend.unique("driver") + "@test.example";
        String id = Backend.createDriver(email, "segredo1", extra);
        ParseUser.logIn(email, "segredo1");
        // The preferences hold the Taxista row id, not the Parse user id, together with the
        // logged-in flag.
        app.getPreferences().setTaxistaId(id);
        app.getPreferences().setLoggedIn(true);
        return id;
    }

    /** A GPS fix, delivered to the listeners registered with the LocationManager. */
    protected void gpsFix(double lat, double lng, float accuracy) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis());
        // Both the wall time and the elapsed-realtime stamp are set to now, so the fix reads as
        // current by either clock.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling runs whatever the click posted to the main looper before the caller makes its
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static Intent nextStarted(Activity activity) {
        // Each call takes the next recorded intent off the queue and returns null when none is
        // left, so repeated calls see successive starts.
        return shadowOf(activity).getNextStartedActivity();
    }

    protected static boolean visible(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
