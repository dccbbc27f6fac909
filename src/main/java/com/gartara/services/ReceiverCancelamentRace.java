/*
 * Handles a Parse push that announces a race cancellation. The race id comes from idCorrida in the
 * push JSON, and nothing happens unless it equals the last race id stored in preferences. If
 * MapRace reports an active race, a cancelamentRace broadcast with cancelamento=sim is sent to the
 * running screen. Otherwise MapRace is started with the meeting-request and cancel extras.
 */
package com.gartara.services;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.gartara.MotaxisApplication;
import com.gartara.ui.race.MapRace;
import com.gartara.utils.AppConstants;
import com.parse.ParsePushBroadcastReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class ReceiverCancelamentRace extends ParsePushBroadcastReceiver {
    private String raceId;

    @Override
    public void onReceive(Context context, Intent intent) {
        MotaxisApplication app = (MotaxisApplication) context.getApplicationContext();

        Log.i("PUSH", "Recebeu push cancelamento");
        String pushData = null;
        JSONObject object = null;
        try {
            pushData = intent.getExtras().getString("com.parse.Data");
            object = new JSONObject(pushData);
            // If parsing fails, the exception is only printed and raceId keeps whatever it held
            // before.
            raceId = object.getString("idCorrida");
        } catch (JSONException e) {
            e.printStackTrace();
        }


        if (app != null) {
            String raceIdCurrent = app.getPreferences().getLastRaceId();
            // equals is called on the stored id, so a null raceId simply fails to match.
            if (raceIdCurrent.equals(raceId)) {
                // The static MapRace flag picks between notifying a running screen and launching a
                // new one.
                if (MapRace.raceActive) {
                    Intent i = new Intent("cancelamentRace");
                    i.putExtra("cancelamento", "sim");
                    context.sendBroadcast(i);
                } else {

                    Intent i = new Intent(context, MapRace.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra(AppConstants.keyMeetingRequest, true);
                    i.putExtra(AppConstants.keyExtraCancel, true);
                    context.startActivity(i);
                }
            }
        }
    }
}
