/*
 * Receives OneSignal background pushes that offer a race and opens the accept screen for them. The
 * race id is read from the "a" object in the bundle's custom JSON. Before the server lookup, the
 * id is stored as the last race and local availability is switched off, so a repeat push for the
 * same id is rejected during the lookup. The getRace cloud function then fetches the race; on
 * success it is pinned locally, and AceitarActivity opens once the pin succeeds. A failed or empty
 * lookup restores availability.
 */
package com.gartara.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.gartara.MotaxisApplication;
import com.gartara.ui.AceitarActivity;
import com.gartara.utils.AppConstants;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * OneSignal-only variant. There is no distance check and no status check. The race must still
 * differ from the stored one and isAvailable must be true.
 */
public class RaceOneSignalReceiver extends BroadcastReceiver {

    /**
     * Kept in fields because the asynchronous callbacks and openAcceptActivity run after onReceive
     * has returned.
     */
    private String raceId;
    private Context context;

    @Override
    public void onReceive(final Context context, Intent intent) {
        final MotaxisApplication application = (MotaxisApplication) context.getApplicationContext();
        this.context = context;
        Log.d("PUSH", "Recebeu pelo onesignal");
        // A missing bundle or custom key raises an exception that the broad catch below prints, so
        // the push is dropped.
        Bundle bundle = intent.getBundleExtra("data");

        JSONObject object = null;
        try {
            object = new JSONObject(bundle.getString("custom"));
            if (object.has("a")) {
                raceId = object.getJSONObject("a").getString(AppConstants.keyRaceIdExtra);
                if (application != null && !application.getPreferences().getLastRaceId().equals(raceId)
                        && application.getPreferences().isAvailable()) {

                    application.getPreferences().setLastRaceId(raceId);
                    // Marked unavailable first, so other offers are refused while this race is
                    // fetched.
                    application.updateLocalAvailability(false);
                    Map<String, String> map = new HashMap<>();
                    map.put("raceID", raceId);
                    ParseCloud.callFunctionInBackground("getRace", map, new FunctionCallback<ParseObject>() {
                        @Override
                        public void done(ParseObject o, ParseException e) {
                            handleRace(o, e);

                        }

                        public void handleRace(ParseObject race, ParseException error) {
                            if (error == null && race != null) {
                                race.pinInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if(e == null){

                                            // The accept screen opens only after pinning reports
                                            // no error.
                                            RaceOneSignalReceiver.this.openAcceptActivity(RaceOneSignalReceiver.this.context);
                                        }
                                    }
                                });

                            } else {
                                application.updateLocalAvailability(true);
                            }
                        }
                    });

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void openAcceptActivity(Context context) {
        Intent i = new Intent(context, AceitarActivity.class);
        i.putExtra(AppConstants.keyCurrentRaceId, raceId);
        // NEW_TASK allows starting from a receiver; CLEAR_TOP removes activities above an existing
        // AceitarActivity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(i);
    }
}
