/*
 * Runs once per process before any screen. It sets up Parse with its local datastore, saves the
 * installation, and creates the session preferences, remote config, analytics tracker and Layer
 * client that screens reach through getters. The driver's Taxista row is addressed by a pointer
 * rebuilt from the stored id, so login must store the id and call reloadTaxista before other
 * callers use it. initDriver refreshes the locally cached driver fields from the server. The
 * location service is started and stopped by intent and reached through a binding whose connection
 * fills locationService.
 */
package com.gartara;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import com.layer.sdk.LayerClient;
import com.gartara.services.AutoUpdateService;
import com.gartara.services.LayerConnectionHandler;
import com.gartara.services.LocationService;
import com.gartara.utils.AppConstants;
import com.gartara.utils.RemoteConfig;
import com.gartara.utils.SessionPreferences;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.parse.GetCallback;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

/**
 * The application: initialises Parse from the settings and holds the session, the remote config and
 * the services every screen shares.
 */
public class MotaxisApplication extends Application {

    private SessionPreferences preferences;
    private RemoteConfig remoteConfig;
    private Tracker tracker;
    private LayerClient layerClient;
    private ParseObject taxistaRef;
    private LocationService locationService;

    /**
     * One connection is shared by every bindActivity call; locationService is null until the
     * service connects and again after it disconnects, so callers must check for null.
     */
    private ServiceConnection locationConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            locationService = ((LocationService.LocalBinder) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            locationService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // Must run before any other Parse call, the installation save below included;
        // enableLocalDataStore is needed for fromLocalDatastore queries such as the one in
        // MapRace.
        Parse.initialize(new Parse.Configuration.Builder(this)
                .enableLocalDataStore()
                .applicationId(getString(R.string.parse_app_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build());
        ParseInstallation.getCurrentInstallation().saveInBackground();

        preferences = new SessionPreferences(this);
        remoteConfig = new RemoteConfig();
        tracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_tracking_id));
        layerClient = LayerClient.newInstance(this, getString(R.string.layer_app_id));
    }

    public SessionPreferences getPreferences() {
        return preferences;
    }

    public Tracker getTracker() {
        return tracker;
    }

    public RemoteConfig getRemoteConfig() {
        return remoteConfig;
    }

    /**
     * One pointer to the driver's Taxista row, shared so that values put by one caller are saved by
     * the next. Null while no driver id is stored.
     */
    public ParseObject getTaxistaRef() {
        // Lazy: while no pointer exists, each call tries again to build one from the stored id.
        if (taxistaRef == null) {
            reloadTaxista();
        }
        return taxistaRef;
    }

    public void reloadTaxista() {
        String id = preferences.getTaxistaId();
        // An empty id means no driver and a null pointer; otherwise the pointer carries only the
        // id, with no fields fetched.
        taxistaRef = id.isEmpty() ? null : ParseObject.createWithoutData(AppConstants.classTaxista, id);
    }

    /**
     * Reads the driver's row and city and keeps what the other screens read locally, then links this
     * installation to the user.
     */
    public void initDriver() {
        String id = preferences.getTaxistaId();
        if (id.isEmpty()) {
            return;
        }
        ParseQuery<ParseObject> query = ParseQuery.getQuery(AppConstants.classTaxista);
        // Includes the city row, so its name can be read without a second query.
        query.include(AppConstants.fieldCity);
        query.getInBackground(id, new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject taxista, ParseException e) {
                // On failure nothing changes, so the values cached earlier remain.
                if (e != null) {
                    return;
                }
                ParseObject city = taxista.getParseObject(AppConstants.fieldCity);
                // A driver row without a city keeps whatever city was stored before.
                if (city != null) {
                    preferences.setCityId(city.getObjectId());
                    preferences.setCityName(city.getString(AppConstants.fieldName));
                }
                preferences.setCredits(taxista.getInt(AppConstants.fieldCredits));
                preferences.setTestAccount(taxista.getBoolean(AppConstants.fieldTestAccount));
                preferences.setLoadRaceBackground(taxista.getBoolean(AppConstants.fieldLoadRaceBackground));
                // This only ever sets the mark; a false flag leaves an earlier mark in place.
                if (taxista.getBoolean(AppConstants.keyCheckOtherInstallations)) {
                    preferences.markInstallationInvalid(true);
                }

                // Ties this device's installation row to the logged-in user; with no current user
                // nothing is saved.
                if (ParseUser.getCurrentUser() != null) {
                    ParseInstallation installation = ParseInstallation.getCurrentInstallation();
                    installation.put("user", ParseUser.getCurrentUser());
                    installation.saveInBackground();
                }
            }
        });
    }

    public void startLocationTracking() {
        startService(new Intent(this, LocationService.class));
    }

    public void stopLocationTracking() {
        stopService(new Intent(this, LocationService.class));
    }

    /**
     * Stores the availability locally and on the driver's row.
     */
    public void setAvailable(boolean available) {
        // The local value changes first, even without a driver id, while the row is written only
        // when a pointer exists.
        updateLocalAvailability(available);
        ParseObject taxista = getTaxistaRef();
        if (taxista != null) {
            taxista.put(AppConstants.fieldFree, available);
            // Saves the shared pointer, so values other callers have put on it go out in the same
            // save.
            taxista.saveInBackground();
        }
    }

    public void updateLocalAvailability(boolean available) {
        preferences.setAvailable(available);
    }

    /**
     * Starts the service that looks for lost races and messages.
     */
    public void prepareRadar() {
        startService(new Intent(this, AutoUpdateService.class));
    }

    /**
     * Binds without BIND_AUTO_CREATE: the binding reaches the service while it runs and does not keep
     * a stopped one alive.
     */
    public void bindActivity(Activity activity) {
        // Binds through the application context, so the binding is not released when the passed
        // activity is destroyed.
        activity.getApplicationContext().bindService(new Intent(activity, LocationService.class),
                locationConnection, 0);
    }

    public LocationService getLocationService() {
        return locationService;
    }

    public void startOnlineSession(Activity activity) {
        layerClient.registerConnectionListener(new LayerConnectionHandler());
        layerClient.connect();
    }

    public boolean isNetworkConnecting() {
        // Also true while a connection is still being set up, unlike isNetworkConnected below; no
        // active network gives false.
        NetworkInfo network = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network != null && network.isConnectedOrConnecting();
    }

    public boolean isNetworkConnected() {
        NetworkInfo network = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public boolean isGpsEnabled() {
        // Checks only the GPS provider; network-based location does not count.
        return ((LocationManager) getSystemService(LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
