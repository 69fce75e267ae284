/*
 * Marks the screen as reset on each screen on or off broadcast.
 */
package com.gardatix.chocolate.applock.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.lock.data.Preferences;

public class ScreenOnOffReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Preferences settings = Preferences.getInstance(context);
        Log.e("Broadcast action", intent.getAction());
        // Clearing this lets the all-at-once mode show a lock screen for the next locked app.
        AppOpenListenerService.screenReset = false;
    }
}
