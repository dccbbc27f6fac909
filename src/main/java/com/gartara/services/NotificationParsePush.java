/*
 * Handles Parse push broadcasts. After the base receiver processes the push, the JSON in the
 * com.parse.Data extra is parsed. When that JSON carries a true salvar flag, it is stored locally
 * as a Message2 with its id, title and alert text. Opening the notification records the open with
 * Parse analytics and starts PushParseActivity with the push extras.
 */
package com.gartara.services;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.gartara.data.Message2;
import com.gartara.data.SnappyStorage;
import com.gartara.ui.PushParseActivity;
import com.parse.ParseAnalytics;
import com.parse.ParsePushBroadcastReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationParsePush extends ParsePushBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        //Salvar notificação
        super.onReceive(context, intent);
        SnappyStorage storage = SnappyStorage.getInstance(context);

        String pushData = intent.getExtras().getString("com.parse.Data");

        JSONObject obj = null;
        try {
            obj = new JSONObject(pushData);
            // alert is required: without it a JSONException is thrown and caught, so nothing is
            // saved.
            String msg = obj.getString("alert");

            if (obj.has("salvar")) {
                //Se a notificação contiver o campo salvar então a mensagem será salva no dispositivo
                String titulo = "Sem Título";

                // When salvar is present, id is required as well, and a missing id also ends in
                // the catch.
                String id = obj.getString("id");
                //Se a mensagem contiver o campo titulo então será salva esse título na notificação
                if (obj.has("titulo")) {
                    titulo = obj.getString("titulo");
                }
                // The key being present is not enough; its boolean value must be true for the
                // message to be stored.
                if (obj.getBoolean("salvar")){
                    storage.save(new Message2(id, titulo, msg, false, ""));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


    }


    @Override
    protected void onPushOpen(Context context, Intent intent) {
        Log.d("Notificação", "PushOpen");
        ParseAnalytics.trackAppOpenedInBackground(intent);

        Intent pushIntent = new Intent(context, PushParseActivity.class);
        pushIntent.putExtras(intent.getExtras());
        // NEW_TASK is needed because the activity is started from a receiver context, not from an
        // activity.
        pushIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(pushIntent);
    }

    @Override
    protected void onPushDismiss(Context context, Intent intent) {
        super.onPushDismiss(context, intent);
        Log.d("Notificação", "dismisss");

    }
}
