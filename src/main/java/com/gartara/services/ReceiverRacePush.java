/*
 * Accepts new-race pushes from two sources, a Parse push with action com.gartara.NewRace and a
 * OneSignal background broadcast, and reduces both to a race id and a distance. A race that passes
 * the filter is recorded as the last race, and local availability is turned off so repeats of the
 * same push are ignored. Depending on isLoadRaceBackground, the race is either fetched with the
 * getRace cloud function and checked to still be in the requested status before being pinned and
 * offered, or offered at once. A failed fetch or a status other than requested restores
 * availability.
 */
package com.gartara.services;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.gartara.MotaxisApplication;
import com.gartara.ui.AceitarActivity;
import com.gartara.utils.AppConstants;
import com.gartara.utils.RideStatus;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParsePushBroadcastReceiver;
import com.parse.SaveCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ReceiverRacePush extends ParsePushBroadcastReceiver {

    private static final String TAG = "PUSH";
    /**
     * Held in a field so the cloud-function callback and openAcceptActivity can use it after
     * onReceive returns.
     */
    private String raceId;
    /**
     * Compared against getSearchDistance in the filter below; the push supplies it as an integer.
     */
    private int distance;
    private Context context;

    @Override
    public void onReceive(final Context context, Intent intent) {
        final MotaxisApplication application = (MotaxisApplication) context.getApplicationContext();
        this.context = context;

        if (intent.getAction().equals("com.gartara.NewRace")) {

            String pushData = null;
            JSONObject object = null;

            try {
                pushData = intent.getExtras().getString("com.parse.Data");
                object = new JSONObject(pushData);
                // raceId is assigned before distance is read, so a payload without distance still
                // sets raceId while distance keeps its earlier value.
                raceId = object.getString("idCorrida");
                distance = object.getInt("distance");

            } catch (JSONException e) {
                e.printStackTrace();
            }


        } else if (intent.getAction().equals("com.onesignal.BackgroundBroadcast.RECEIVE")) {
            Bundle bundle = intent.getBundleExtra("data");
            JSONObject object;
            try {
                object = new JSONObject(bundle.getString("custom"));
                // OneSignal puts both values inside "a"; without it neither field is changed, and
                // a null raceId fails the filter.
                if (object.has("a")) {
                    distance = object.getJSONObject("a").getInt("distance");
                    raceId = object.getJSONObject("a").getString(AppConstants.keyRaceIdExtra);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // A race is taken only when it differs from the stored one, isAvailable is true, and
        // getSearchDistance() is at least distance. For example, a search distance of 5 accepts a
        // distance of 3 and rejects 7.
        if (raceId != null && !application.getPreferences().getLastRaceId().equals(raceId) &&
                application.getPreferences().isAvailable() && application.getPreferences().getSearchDistance() >= distance) {

            application.getPreferences().setLastRaceId(raceId);
            // Turned off before any lookup, so the same or other offers are refused while this one
            // is handled.
            application.updateLocalAvailability(false);

            if (raceId != null) {
                if (application.getPreferences().isLoadRaceBackground()) {
                    Map<String, String> map = new HashMap<>();
                    map.put("raceID", raceId);
                    ParseCloud.callFunctionInBackground("getRace", map, new FunctionCallback<ParseObject>() {
                        @Override
                        public void done(ParseObject o, ParseException e) {
                            handleRace(o, e);

                        }

                        public void handleRace(ParseObject race, ParseException error) {
                            if (error == null && race != null) {
                                ParseObject status = race.getParseObject(AppConstants.fieldStatus);
                                // The status is matched by object id; any other status restores
                                // availability and shows nothing.
                                if (status.getObjectId().equals(RideStatus.statusIdRequested)) {
                                    race.pinInBackground(new SaveCallback() {
                                        @Override
                                        public void done(ParseException e) {
                                            // Unlike the OneSignal-only receiver, the screen opens
                                            // whether or not pinning reported an error.
                                            ReceiverRacePush.this.openAcceptActivity(ReceiverRacePush.this.context);
                                        }
                                    });
                                } else {
                                    application.updateLocalAvailability(true);
                                }
                            } else {
                                application.updateLocalAvailability(true);
                            }
                        }
                    });
                } else {

                    // Without isLoadRaceBackground, the accept screen opens at once with no server
                    // check of the race.
                    openAcceptActivity(this.context);
                }
            } else {
                application.updateLocalAvailability(true);
            }
        }
    }

    /**
     * Passes the race id from the field, set during this onReceive, to AceitarActivity.
     */
    public void openAcceptActivity(Context context) {
        Intent i = new Intent(context, AceitarActivity.class);
        i.putExtra(AppConstants.keyCurrentRaceId, raceId);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(i);
    }
}
