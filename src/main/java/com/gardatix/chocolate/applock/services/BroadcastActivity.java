/*
 * Keeps the lock-required flag in step with the screen. Screen off always marks the lock as
 * needed. Screen on does so only in device-lock mode and only while the handled flag is unset; it
 * then sets that flag, so later screen-on events skip it.
 */
package com.gardatix.chocolate.applock.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.lock.data.AppUtils;
import app.lock.data.Preferences;

public class BroadcastActivity extends BroadcastReceiver {

    Preferences settings;
    boolean screenLockPending = false;

    @Override
    public void onReceive(Context context, Intent intent) {


        settings = Preferences.getInstance(context);
        String intentAction = intent.getAction();
        Log.e("Broadcast action", intentAction);

        //set screen lock action
        if (intentAction.equals(Intent.ACTION_SCREEN_OFF)) {
            AppUtils.setLockRequired(settings, true);
            Log.e("broadcast", "action set");
        }

        //in device lock mode, set the lock flags on screen on if not set yet
        if (intentAction.equals(Intent.ACTION_SCREEN_ON)) {

            // Only the APP_DEVICE_LOCKED mode reacts to screen on; other modes rely on the
            // screen-off flag alone.
            if (AppUtils.getAppLockSettings(settings).equals("APP_DEVICE_LOCKED") && !AppUtils.isDeviceLockHandled(settings)) {
                AppUtils.setDeviceLockHandled(settings, true);
                AppUtils.setLockRequired(settings, true);
                Log.e("broadcast", "not set");
            }
        }
    }
}
