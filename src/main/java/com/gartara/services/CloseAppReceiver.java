/*
 * On any broadcast it receives, removes all of this app's notifications and then ends the app's
 * own process.
 */
package com.gartara.services;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.util.Log;

public class CloseAppReceiver extends BroadcastReceiver {
    private static String logTag = "BroadCast Close App";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(logTag, "Close app");

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();

        // Notifications are cancelled first because nothing after killProcess runs.
        Process.killProcess(Process.myPid());
    }
}
