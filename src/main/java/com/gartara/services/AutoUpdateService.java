/*
 * Runs two polls while the service exists. Every hour it asks a Parse Cloud function for lost
 * rides near the stored location, keeps them pinned locally and broadcasts the first one. Every
 * day it downloads messages whose destinatario is "mototaxista" and stores in SnappyStorage those
 * that match the user's city. Both timers start at once in onCreate and are cancelled in
 * onDestroy. The timer tasks only start the Parse requests; storing and broadcasting happen in the
 * request callbacks.
 */
package com.gartara.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.gartara.MotaxisApplication;
import com.gartara.data.Message2;
import com.gartara.data.SnappyStorage;
import com.gartara.utils.AppConstants;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

public class AutoUpdateService extends Service {
    private MotaxisApplication app;
    private Timer timer;
    private TimerTask lostRacesTask;
    private TimerTask messagesTask;
    private long lostRacesPeriod = 3600000; // an hour
    private long messagesPeriod = 86400000; // a day
    private LocalBroadcastManager broadcastManager;
    private SimpleDateFormat dateFormat;
    private Timer messagesTimer;
    private SnappyStorage database;
    private String logTag = "AutoUpdateService";

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service can only be started, not bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        app = (MotaxisApplication) getApplication();
        // MessagesTask's callback reads and writes messages through this storage.
        database = SnappyStorage.getInstance(getBaseContext());
        // Same pattern as the list adapters, so broadcast dates match the dates shown in rows.
        dateFormat = new SimpleDateFormat("dd MMM HH:mm");
        broadcastManager = LocalBroadcastManager.getInstance(getBaseContext());

        timer = new Timer();
        lostRacesTask = new LostRacesTask();
        // A delay of 0 runs the first check as soon as the service is created, then once per
        // lostRacesPeriod.
        timer.schedule(lostRacesTask, 0, lostRacesPeriod);

        messagesTask = new MessagesTask();
        // Messages use their own Timer, so a slow message run does not hold up the lost-race task
        // on the other timer's thread.
        messagesTimer = new Timer();
        messagesTimer.schedule(messagesTask, 0, messagesPeriod);
    }

    @Override
    public void onDestroy() {
        // Both timers stop with the service; the next onCreate schedules them again.
        timer.cancel();
        messagesTimer.cancel();
        super.onDestroy();
    }

    private void broadcastNewRace(ParseObject lostRace) {
        Intent intent = new Intent(AppConstants.actionBroadcastLastRace);
        intent.putExtra(AppConstants.fieldOrigin, lostRace.getString(AppConstants.fieldOrigin));
        // The date goes out already formatted as "dd MMM HH:mm", so receivers get text, not a
        // timestamp.
        intent.putExtra(AppConstants.fieldDate, dateFormat.format(lostRace.getCreatedAt()));

        // Sent through Context.sendBroadcast to receivers registered for actionBroadcastLastRace.
        sendBroadcast(intent);
    }

    /**
     * A message without a coverage array counts as for everyone, and so does any message while the
     * city name is unknown, because the loop then ends without returning. With a known city, only
     * the first readable entry decides: ["all", …] or [city] gives true, and ["otherCity", city]
     * gives false. An entry that fails to read is logged, and the next one is tried.
     */
    private boolean isForThisUser(ParseObject mensagem) {
        JSONArray coverages = mensagem.getJSONArray(AppConstants.fieldCoverage);

        if (coverages != null) {
            for (int i = 0; i < coverages.length(); i++) {
                try {
                    String coverage = coverages.getString(i);

                    // once the city is known, the first coverage entry decides
                    if (app.getPreferences().getCityName() != null) {
                        if (!app.getPreferences()
                                .getCityName()
                                .equalsIgnoreCase(coverage) && !coverage.equalsIgnoreCase("all")) {
                            return false;
                        }
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return true;
    }

    private class LostRacesTask extends TimerTask {
        @Override
        public void run() {
            Log.i(logTag, " run task check lost races");

            // Without a stored location no request is made, and the run does nothing.
            LatLng userLocation = app.getPreferences().getLocation();

            if (userLocation != null) {
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("lat", userLocation.getLatitude());
                params.put("long", userLocation.getLongitude());

                // The cloud function gets the location as "lat" and "long", and done hands the
                // resulting list and any error to storeLostRaces.
                ParseCloud.callFunctionInBackground("getLostRaces", params, new FunctionCallback<List<ParseObject>>() {
                    @Override
                    public void done(List<ParseObject> list, ParseException e) {
                        storeLostRaces(list, e);
                    }

                    public void storeLostRaces(final List<ParseObject> objects, final ParseException exception) {
                        // Unpins the races pinned by the previous run before pinning the new ones,
                        // so the pin holds only the latest result.
                        ParseQuery<ParseObject> query = ParseQuery.getQuery("Corrida");
                        query.fromPin(AppConstants.keyPinLostRaces);
                        query.findInBackground(new FindCallback<ParseObject>() {
                            @Override
                            public void done(List<ParseObject> list, ParseException e) {
                                // Old pins are released even when the new cloud call failed; only
                                // an error from this local query skips them.
                                if (e == null && list != null) {
                                    for (ParseObject object :
                                            list) {
                                        object.unpinInBackground(AppConstants.keyPinLostRaces);
                                    }
                                }

                                // Only the first returned race is broadcast, while all are pinned;
                                // an empty result broadcasts nothing.
                                if (exception == null) {
                                    int index = 0;
                                    for (ParseObject object : objects) {
                                        if (index == 0) {
                                            broadcastNewRace(object);
                                        }
                                        index++;
                                        object.pinInBackground(AppConstants.keyPinLostRaces);
                                    }
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    private class MessagesTask extends TimerTask {
        @Override
        public void run() {
            Log.i(logTag, "check messages");

            ParseQuery query = ParseQuery.getQuery(AppConstants.classMensagens);
            query.whereEqualTo("destinatario", "mototaxista");
            query.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> list, ParseException e) {
                    // e is checked first, so list is read only when the query succeeded.
                    if (e == null && list.size() > 0) {
                        for (ParseObject objectMessage : list) {
                            if (isForThisUser(objectMessage)) {
                                // The local copy is looked up by the Parse objectId, which is also
                                // Message2's key.
                                Message2 exist = database.getById(Message2.class, objectMessage.getObjectId());

                                // An existing message gets a new title and body but keeps its read
                                // flag and note, since replace stores the same object.
                                if (exist != null) {
                                    exist.setTitle(objectMessage.getString(AppConstants.fieldTitle));
                                    exist.setBody(objectMessage.getString(AppConstants.fieldMessage));
                                    database.replace(exist);
                                } else {
                                    // New messages start unread, with an empty note.
                                    Message2 message = new Message2(objectMessage.getObjectId(),
                                            objectMessage.getString(AppConstants.fieldTitle),
                                            objectMessage.getString(AppConstants.fieldMessage),
                                            false,
                                            "");
                                    database.save(message);
                                }
                            }
                        }
                    }
                }
            });
        }
    }
}
