/*
 * Starts the lock service when a broadcast arrives, but only if the stored enable setting is on.
 */
package com.gardatix.chocolate.applock.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.lock.data.Preferences;
import app.lock.data.AppUtils;

public class BootComplete extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Preferences settings = Preferences.getInstance(context);
        if (AppUtils.isEnableDisable(settings)) {
            // Starting the service runs onCreate, which loads the locked apps and begins polling.
            context.startService(new Intent(context, AppOpenListenerService.class));
        }
    }
}
