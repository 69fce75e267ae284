/*
 * Every 100 ms a timer posts a check to the main thread. The check asks usage statistics for the
 * most recently used package, and if that package is in the locked-app map it starts a PIN or
 * pattern lock activity. The lock list, lock type and all-at-once setting are read only in
 * onCreate, so changed settings apply only after the service is created again. Static fields carry
 * state between ticks and to other classes: lastLaunchedApp keeps the same app from locking twice
 * in a row, and screenReset, cleared by ScreenOnOffReceiver, gates the all-at-once mode.
 */
package com.gardatix.chocolate.applock.services;

import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import app.lock.data.AppLockDatabase;
import app.lock.data.Preferences;
import app.lock.data.AppUtils;

import com.gardatix.chocolate.applock.activity.lock.FingerPatternActivity;
import com.gardatix.chocolate.applock.activity.lock.FingerPinActivity;

import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

public class AppOpenListenerService extends Service {
    public static boolean disableFingerprint;
    /**
     * Static, so every service instance sees the same field; onCreate replaces it with a fresh
     * Timer because a cancelled Timer cannot schedule new tasks.
     */
    private static Timer timer = new Timer();
    public static String currentLockedApp = "";
    /**
     * Package of the last app the user reached outside this app; a locked app equal to it is not
     * locked again, which lets the user return to an app after unlocking it.
     */
    public static String lastLaunchedApp = "";
    public static String foregroundApp = "";
    public static boolean allAppsAtOnce = false;
    /**
     * When allAppsAtOnce is set, a lock is shown only while this is false.
     */
    public static boolean screenReset = false;
    public static String lockType;
    public static Map<String, Integer> lockedApps;
    public Context appContext = null;
    private AppLockDatabase lockStore;
    Preferences settings;
    private ScreenOnOffReceiver screenReceiver = new ScreenOnOffReceiver();
    private BroadcastActivity screenLockReceiver = new BroadcastActivity();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("ContentValues", "Welcome to ApzLock");
        appContext = getApplicationContext();
        lockStore = new AppLockDatabase(appContext);
        settings = Preferences.getInstance(getApplicationContext());
        // locked apps are loaded once per service start
        lockedApps = lockStore.getBlockedApps();
        allAppsAtOnce = AppUtils.isAllAppsAtOnce(settings);
        AppUtils.isDisableFingerprint(settings);
        lockType = AppUtils.getLockType(settings);

        timer = new Timer();
        timer.schedule(checkTask, 0, 100);

        try {
            IntentFilter intentFilter = new IntentFilter();
            // Screen on/off broadcasts reach only receivers registered at runtime, so both
            // receivers are registered here and live as long as the service.
            intentFilter.addAction(Intent.ACTION_SCREEN_ON);
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            registerReceiver(screenReceiver, intentFilter);
            registerReceiver(screenLockReceiver, intentFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops polling; without this the timer thread keeps posting checks after the service is
        // gone.
        timer.cancel();
        timer = null;
        Toast.makeText(this, "Apz Lock Stopped", Toast.LENGTH_SHORT).show();
        try {
            // Inside a try because unregistering a receiver whose registration failed throws.
            unregisterReceiver(screenReceiver);
            unregisterReceiver(screenLockReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service after it is killed, which restarts polling
        // through onCreate.
        return START_STICKY;
    }

    private String getForegroundPackage() {
        String currentApp = null;
        UsageStatsManager usm = (UsageStatsManager) this.getSystemService(Context.USAGE_STATS_SERVICE);
        // Looks back 10 seconds, so an app unused in that window is not seen; an empty result
        // leaves the return value null.
        List<UsageStats> appList = usm.queryUsageStats
                (UsageStatsManager.INTERVAL_BEST, System.currentTimeMillis() - 10000, System.currentTimeMillis());
        if (appList != null && appList.size() > 0) {
            SortedMap<Long, UsageStats> mySortedMap = new TreeMap<Long, UsageStats>();
            for (UsageStats usageStats : appList) {
                // Keyed by last-used time, so lastKey gives the most recent package; two stats
                // with the same time keep only the one put last.
                mySortedMap.put(usageStats.getLastTimeUsed(),
                        usageStats);
            }
            if (!mySortedMap.isEmpty()) {
                UsageStats stat = mySortedMap.get(mySortedMap.lastKey());
                currentApp = stat.getPackageName();
            }
        }

        Log.e("ContentValues", "Current App in foreground is: " + currentApp);
        return currentApp;
    }

    private TimerTask checkTask = new TimerTask() {
        public void run() {
            // The timer runs on its own thread; posting to the handler moves the check and any
            // activity start onto the main thread.
            handler.post(new Runnable() {
                public void run() {
                    long startTime = System.currentTimeMillis();
                    if (isForegroundLocked()) {
                        Log.i("Time", "1st time " + (System.currentTimeMillis() - startTime));
                        // show the lock screen for a newly launched locked app (not our own)
                        if (!currentLockedApp
                                .equalsIgnoreCase(lastLaunchedApp) && !currentLockedApp
                                .equalsIgnoreCase(appContext.getPackageName())) {
                            lastLaunchedApp = currentLockedApp;
                            Log.e("isAllAppsAtOnce", "" + allAppsAtOnce);
                            if (allAppsAtOnce) {
                                if (!screenReset) {
                                    // A lock type other than these two strings shows no lock
                                    // screen.
                                    if (lockType.equals("LOCKTYPE_PIN")) {
                                        Log.i("Time", "2nd time " + (System.currentTimeMillis() - startTime));
                                        showPinLock();
                                    } else if (lockType.equals("LOCKTYPE_PATTERN")) {
                                        Log.i("Time", "2nd time " + (System.currentTimeMillis() - startTime));
                                        showPatternLock();
                                    }
                                }
                            }
                            if (!allAppsAtOnce) {
                                if (lockType.equals("LOCKTYPE_PIN")) {
                                    Log.i("Time", "2nd time " + (System.currentTimeMillis() - startTime));
                                    showPinLock();
                                } else if (lockType.equals("LOCKTYPE_PATTERN")) {
                                    Log.i("Time", "2nd time " + (System.currentTimeMillis() - startTime));
                                    showPatternLock();
                                }
                            }
                        } else if (currentLockedApp
                                .equalsIgnoreCase(lastLaunchedApp)) {
                            currentLockedApp
                                    .equalsIgnoreCase(appContext
                                            .getPackageName());
                        }

                    }

                }
            });
        }
    };

    public boolean isForegroundLocked() {
        String foregroundPackage = getForegroundPackage();
        foregroundApp = foregroundPackage;

        // A hit records the package for the caller; a miss records every package except this app's
        // own as the last launched one.
        if (lockedApps.containsKey(foregroundPackage)) {
            currentLockedApp = foregroundPackage;
            return true;
        } else {
            if (!appContext.getPackageName().equalsIgnoreCase(foregroundApp))
                lastLaunchedApp = foregroundApp;
        }
        return false;
    }

    private void showPatternLock() {
        Intent newIntent = new Intent(appContext, FingerPatternActivity.class);
        // NEW_TASK is required to start an activity from a service; CLEAR_TOP closes activities
        // above an existing lock-screen instance instead of stacking another one on top.
        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(newIntent);
    }

    public void showPinLock() {
        Intent newIntent = new Intent(getApplicationContext(), FingerPinActivity.class);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(newIntent);
    }

    /**
     * Created while the service is built on the main thread, so it posts to the main looper.
     */
    final Handler handler = new Handler();

}
