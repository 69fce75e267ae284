package com.gardatix.chocolate.applock.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.gardatix.chocolate.applock.utils.SettingsStore;
import com.gardatix.chocolate.applock.utils.AppLockUtils;

/**
 * Turning the screen off always marks a lock as required. On screen-on in "APP_DEVICE_LOCKED"
 * mode, the lock is set only once, guarded by the device-lock-handled flag, so later screen-on
 * events do not set it again.
 */
public class BroadcastActivity extends BroadcastReceiver {

    SettingsStore settings;
    boolean screenLockPending = false;

    @Override
    public void onReceive(Context context, Intent intent) {


        settings = SettingsStore.getInstance(context);
        String intentAction = intent.getAction();
        Log.e("Broadcast action", intentAction);

        //set screen lock action
        if (intentAction.equals(Intent.ACTION_SCREEN_OFF)) {
            AppLockUtils.setLockRequired(settings, true);
            Log.e("broadcast", "action set");
        }

        //in device lock mode, set the lock flags on screen on if not set yet
        if (intentAction.equals(Intent.ACTION_SCREEN_ON)) {

            if (AppLockUtils.getLockMode(settings).equals("APP_DEVICE_LOCKED") && !AppLockUtils.isDeviceLockHandled(settings)) {
                AppLockUtils.setDeviceLockHandled(settings, true);
                AppLockUtils.setLockRequired(settings, true);
                Log.e("broadcast", "not set");
            }
        }
    }
}
