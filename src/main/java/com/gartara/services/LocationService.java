/*
 * Runs as a foreground service that requests fixes from the GPS and network providers. Each
 * accepted fix is sent to the server and saved in session preferences. While tracking, the
 * distance between fixes is added to a NamedAmount stored locally under the race id.
 * onStartCommand reads the race id and real-time flag, then on its first call starts updates at a
 * 10-second interval in real-time mode or 5 minutes otherwise; outside real-time mode a timer also
 * re-sends the last saved location. Bound clients reach the instance through LocalBinder and call
 * collectDistance to read the total and stop tracking. Both listeners share lastCoords and
 * hasFirstLocation, so their fixes are chained into a single sum.
 */
package com.gartara.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.gartara.MotaxisApplication;
import com.gartara.R;
import com.gartara.data.NamedAmount;
import com.gartara.data.SnappyStorage;
import com.gartara.ui.RadarActivity;
import com.gartara.utils.AppConstants;
import com.gartara.utils.AppHelper;
import com.gartara.utils.LocationUtils;
import com.gartara.utils.SessionPreferences;
import com.parse.ParseGeoPoint;

import java.util.Timer;
import java.util.TimerTask;

public class LocationService extends Service {
    private static final String TAG = "LocationService";
    /**
     * Minimum movement in meters between updates, passed to requestLocationUpdates for both
     * providers.
     */
    private static final float minDistance = 10f;
    /**
     * Intervals in milliseconds: 300000 is 5 minutes and 10000 is 10 seconds; startLocationUpdates
     * picks one by realTime.
     */
    public long normalInterval = 300000L, realTimeInterval = 10000L;
    private MotaxisApplication app;
    /**
     * Latitude and longitude of the previous tracked fix, which is the starting point of the next
     * distance measurement.
     */
    private double[] lastCoords = new double[2];
    // Binder given to clients
    IBinder binder = new LocalBinder();
    /**
     * tracking decides whether fixes add to the stored distance; realTime selects the short
     * interval and skips the timer.
     */
    private boolean tracking = false, realTime;
    private LocationManager locationManager = null;
    private SessionPreferences preferences;
    private SnappyStorage database;

    private Timer timer;
    /**
     * Index 0 is GPS and index 1 is network; startLocationUpdates registers them by these indices
     * and stopLocationUpdates removes both.
     */
    LocationProviderListener[] listeners = new LocationProviderListener[]{
            new LocationProviderListener(LocationManager.GPS_PROVIDER),
            new LocationProviderListener(LocationManager.NETWORK_PROVIDER)
    };
    private String raceId;
    private LocationTimerTask updateTask;
    /**
     * 5*60*1000*2 = 600000 ms, that is 10 minutes, used as both the first delay and the period of
     * the timer.
     */
    private long taskInterval = 5*60*1000*2;
    /**
     * While false, the next tracked fix only seeds lastCoords instead of adding distance;
     * collectDistance sets it back to false.
     */
    private boolean hasFirstLocation;
    /**
     * Guards against registering listeners and scheduling a timer again when a sticky service gets
     * repeated start commands; onDestroy clears it.
     */
    private boolean started = false;

    @Override
    public void onCreate() {
        Log.d(TAG, "Location service criado");
        app = (MotaxisApplication) getApplication();
        preferences = app.getPreferences();
        database = SnappyStorage.getInstance(getBaseContext());
        // Entering the foreground in onCreate means the notification is shown from creation,
        // before any start command arrives.
        startForegroundNotification();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "Bind service");
        return binder;
    }

    @Override
    public void unbindService(ServiceConnection conn) {
        Log.i(TAG, "Unbind service");
        super.unbindService(conn);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "OnStartCommand");
        // The intent switches to race tracking only when both extras are present; a null intent,
        // as on a sticky restart, keeps the previous raceId and realTime.
        if (intent != null && intent.hasExtra("realTime") && intent.hasExtra(AppConstants.keyCurrentRaceId)) {
            Log.i(TAG, " Start realtime location service");

            raceId = intent.getStringExtra(AppConstants.keyCurrentRaceId);
            realTime = intent.getBooleanExtra("realTime", false);
            tracking = true;
        }

        
        // The update interval and timer are fixed by the first start: a later intent can change
        // realTime, but startLocationUpdates is not called again, so the interval stays as first
        // chosen.
        if (!started) {
            started = true;
           startLocationUpdates();
            // In real-time mode no timer is created, so timer stays null and stopLocationUpdates
            // skips the cancel block.
            if (!realTime) {
                updateTask = new LocationTimerTask();
                timer = new Timer();
                timer.schedule(updateTask, taskInterval, taskInterval);
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed; the restart
        // delivers a null intent, which the check above tolerates.
        return START_STICKY;
    }

    private void startLocationUpdates() {
        Log.e(TAG, "initializeLocationManager");
        // The manager is fetched once and reused by later calls and by stopLocationUpdates.
        if (locationManager == null) {
            locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        }

        long interval = normalInterval;
        if (realTime)
            interval = realTimeInterval;

        // Each provider has its own try, so a missing provider or denied permission for one does
        // not stop the other from registering.
        try {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, interval, minDistance,
                    listeners[1]);
        } catch (SecurityException ex) {
            Log.i(TAG, "fail to request location update, ignore", ex);
        } catch (IllegalArgumentException ex) {
            Log.d(TAG, "network provider does not exist, " + ex.getMessage());
        }

        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval, minDistance,
                    listeners[0]);
        } catch (SecurityException ex) {
            Log.i(TAG, "fail to request location update, ignore", ex);
        } catch (IllegalArgumentException ex) {
            Log.d(TAG, "gps provider does not exist " + ex.getMessage());
        }
    }

    public void stopLocationUpdates() {
        if (locationManager != null) {
            // Removal is attempted for every listener, even one whose registration failed earlier.
            for (int i = 0; i < listeners.length; i++) {
                try {
                    locationManager.removeUpdates(listeners[i]);
                } catch (SecurityException ex) {
                    Log.i(TAG, "fail to remove location listners, ignore", ex);
                }
            }
        }

        if (timer != null) {
            Log.i(TAG, "cancel timer");
            if (updateTask != null) {
                Log.i(TAG, "cancel task update");
                updateTask.cancel();
            }
            timer.cancel();
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "Destroy service");
        // Clearing started lets a new instance of the flow begin cleanly if the service is started
        // again.
        started = false;
        super.onDestroy();
        stopLocationUpdates();
    }

    /**
     * When offline the fix is not sent or queued; onLocationChanged still stores it in
     * preferences, and the timer task can send it later.
     */
    protected void saveLocationToServer(Location location) {
        if (app.isNetworkConnected()) {
            app.getTaxistaRef().put("localizacao", new ParseGeoPoint(location.getLatitude(), location.getLongitude()));
            app.getTaxistaRef().put("timeUpLocation", AppHelper.now());
            app.getTaxistaRef().saveInBackground();
            Log.d(TAG, "Update to Server location");
        }
    }

    public void enableTracking() {
        tracking = true;
    }

    /**
     * Stops tracking and returns the total stored under raceId, or 0 when none exists. clean
     * deletes every NamedAmount record, not just this race. Resetting hasFirstLocation makes the
     * next tracked fix a fresh starting point.
     */
    public double collectDistance(boolean clean) {
        tracking = false;
        NamedAmount amount = database.getById(NamedAmount.class, raceId);
        double distance = amount != null ? amount.amount : 0;

        if (clean) {
            database.deleteAll(NamedAmount.class);
        }

        hasFirstLocation = false;

        return distance;
    }

    /**
     * Wraps the previous and new coordinates in Location objects to use distanceTo, which gives
     * meters. It then stores the new coordinates, so each call measures from the fix seen by the
     * previous call, whether or not that distance was kept.
     */
    private double updateDistance(Location location) {

        double[] newCoords = new double[]{location.getLatitude(), location.getLongitude()};
        Location oldLocation = new Location("");
        oldLocation.setLatitude(lastCoords[0]);
        oldLocation.setLongitude(lastCoords[1]);

        Location newLocation = new Location("");
        newLocation.setLatitude(newCoords[0]);
        newLocation.setLongitude(newCoords[1]);

        final double distance = oldLocation.distanceTo(newLocation);
        lastCoords = newCoords.clone();
        return distance;
    }

    /**
     * Exposes the running service instance to clients in the same process.
     */
    public class LocalBinder extends Binder {
        public LocationService getService() {
            // Return this instance of LocationService so clients can call public methods
            return LocationService.this;
        }

    }

    /**
     * Filters incoming fixes and, while tracking, adds the accepted movement to the stored race
     * distance.
     */
    private class LocationProviderListener implements LocationListener {

        Location location;

        public LocationProviderListener(String provider) {
            Log.e(TAG, "LocationListener " + provider);
            location = new Location(provider);
        }

        @Override
        public void onLocationChanged(final Location loc) {
            Log.i(TAG, "LocationChanged");
            if (loc == null) {
                return;
            }
            if (!LocationUtils.isValidLocation(loc)) {
                Log.w(TAG, "Ignore onLocationChangedAsync. location is invalid.");
                return;
            }

            // Accuracy is a radius in meters: for example, a 120 m fix is dropped and a 40 m fix
            // is kept.
            if (loc.getAccuracy() >= 100) {
                Log.d(TAG, "Ignore onLocationChangedAsync. Poor accuracy.");
                return;
            }

            if (tracking) {

                // Until the first tracked fix is seen, there is no previous point to measure from.
                if (!hasFirstLocation) {

                    lastCoords = new double[]{loc.getLatitude(), loc.getLongitude()};
                    hasFirstLocation = true;
                } else {
                    final double distance = updateDistance(loc);
                    // Steps of 1500 m or more and zero steps are skipped, but lastCoords has
                    // already moved on. For fixes A, then B 2000 m away, then C 100 m from B, the
                    // step from A to B is dropped and the step from B to C adds 100.
                    if (distance < 1500 && distance != 0) {
                        // This makes sure that if a location is noisy,
                        // we dont add up unwanted noise to the route distance.

                        NamedAmount amount = database.getById(NamedAmount.class, raceId);
                        // Read-modify-save under the same id: a stored 250 m plus a 40 m step
                        // saves 290 m.
                        if (amount == null) {

                            NamedAmount total = new NamedAmount(raceId, distance);
                            database.save(total);
                        } else {
                            final double value = amount.amount + distance;
                            NamedAmount total = new NamedAmount(raceId, value);
                            database.save(total);
                        }
                    }
                }
            }
            // Runs for every fix that passes the filters, whether or not tracking is on.
            saveLocationToServer(loc);
            preferences.saveLocation(new LatLng(loc.getLatitude(), loc.getLongitude()));

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.e(TAG, "onStatusChanged: " + provider);
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.e(TAG, "onProviderEnabled: " + provider);
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.e(TAG, "onProviderDisabled: " + provider);
        }
    }

    /**
     * Timer task that re-sends the location last saved in preferences with a fresh timestamp on
     * the Timer's own thread; when no location is saved, only the timestamp is updated.
     */
    private class LocationTimerTask extends TimerTask {

        @Override
        public void run() {
            LatLng latLng = app.getPreferences().getLocation();
            if (latLng != null)
                app.getTaxistaRef().put("localizacao", new ParseGeoPoint(latLng.getLatitude(), latLng.getLongitude()));

            app.getTaxistaRef().put("timeUpLocation", AppHelper.now());
            app.getTaxistaRef().saveInBackground();
            Log.i(TAG, "Task online");
        }
    }

    /* Customizar notificação */
    private void startForegroundNotification() {
        //Creating a pending intent to be called when the notification is pressed.
        Intent intent = new Intent(this, RadarActivity.class);
        // Tapping the notification opens RadarActivity; the action button broadcasts to
        // CloseAppReceiver.
        PendingIntent pIntent =PendingIntent.getActivity(this, 0, intent, 0);
        // Creating an Intent to be fired when user taps the turn-off action available in the notification.
        Intent unplugIntent=new Intent(this,CloseAppReceiver.class);
        PendingIntent pendIntent=PendingIntent.getBroadcast(getApplicationContext(), 0,unplugIntent , 0);

        Notification notification = new NotificationCompat.Builder(this)
                .setTicker(getResources().getString(R.string.titulo_app_executando))
                .setSmallIcon(R.drawable.ic_notification) // notification icon
                .setContentTitle(getString(R.string.titulo_app_executando)) // title for notification
                .setContentText(getString(R.string.msg_app_executando)) // message for notification
                .setContentIntent(pIntent) // clicking notification will launch RadarActivity
                .addAction(R.drawable.turn_off, getResources().getString(R.string.desligar_gartara), pendIntent)
                .setWhen(0L)
                .setPriority(Notification.PRIORITY_MAX)
                .build();
        // startForeground with id 1000 keeps this notification tied to the service while it runs.
        startForeground(1000, notification);
    }

}
