/*
 * Robolectric tests of AppOpenListenerService and the boot, package-added and screen receivers.
 * bringToFront adds a usage-stats record so a package looks like the latest app in the foreground.
 * lockScreenOpened waits for the service's timer, runs what it posted, and reports the first
 * activity started, if any. The After method destroys any service still running so it cannot
 * affect the next test. Tests that destroy the service themselves null the field first.
 */
package com.gardatix.chocolate.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import app.lock.data.AppLockDatabase;
import app.lock.data.AppUtils;

import com.gardatix.chocolate.applock.activity.lock.FingerPatternActivity;
import com.gardatix.chocolate.applock.activity.lock.FingerPinActivity;
import com.gardatix.chocolate.applock.services.AppOpenListenerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.List;

/** The guard service, and the boot, new-app and screen receivers. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    private Application application;
    /**
     * Non-null only while a test's service is alive. Tests that destroy it mid-test set it to null
     * so the After method does not destroy it twice.
     */
    private ServiceController<AppOpenListenerService> service;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        application = (Application) Host.context();
    }

    @After
    public void stopTheGuard() {
        if (service != null) {
            service.destroy();
        }
    }

    private void bringToFront(String packageName, long ago) {
        // The records are dated in the past. Each test passes a smaller "ago" on every later call
        // (9000, 8000, ...), so the newest call is the latest use.
        long time = System.currentTimeMillis() - ago;
        ((ShadowUsageStatsManager) shadowOf((UsageStatsManager) application.getSystemService(Context.USAGE_STATS_SERVICE)))
                .addUsageStats(UsageStatsManager.INTERVAL_BEST, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                        .setPackageName(packageName).setFirstTimeStamp(time).setLastTimeStamp(time).setLastTimeUsed(time).build());
    }

    /** Lets the service's timer tick a few times, then runs what it posted. */
    private String lockScreenOpened() throws InterruptedException {
        // The pause is in real time, not on Robolectric's clock, so the timer's ticks must fall
        // within it.
        Thread.sleep(500);
        Host.idle();
        Intent started = shadowOf(application).getNextStartedActivity();
        String opened = started == null ? null : started.getComponent().getClassName();
        // Draining every remaining start leaves the next call to see only launches made after this
        // one.
        while (shadowOf(application).getNextStartedActivity() != null) {
            // a launch is counted once, whatever the ticks
        }
        return opened;
    }

    @Test
    public void guardOpensTheLockScreenOncePerLaunchOfALockedApp() throws Exception {
        AppUtils.setLockType(Host.prefs(), "LOCKTYPE_PIN");
        new AppLockDatabase(application).blockApp("com.example.mail");
        bringToFront("com.example.mail", 9000);
        service = Robolectric.buildService(AppOpenListenerService.class).create();

        assertEquals(FingerPinActivity.class.getName(), lockScreenOpened());
        // The same app still in front gives no second lock screen. Switching to another app and
        // back to mail does give one. After destroy, no launch is watched at all.
        assertNull(lockScreenOpened());
        bringToFront("com.example.other", 8000);
        assertNull(lockScreenOpened());
        bringToFront("com.example.mail", 7000);
        assertEquals(FingerPinActivity.class.getName(), lockScreenOpened());

        service.destroy();
        service = null;
        bringToFront("com.example.other", 6000);
        assertNull(lockScreenOpened());
        bringToFront("com.example.mail", 5000);
        assertNull(lockScreenOpened());
    }

    @Test
    public void allAppsAtOnceLocksAgainOnlyAfterTheScreenGoesOffOrOn() throws Exception {
        AppUtils.setLockType(Host.prefs(), "LOCKTYPE_PATTERN");
        AppUtils.setAllAppsAtOnce(Host.prefs(), true);
        new AppLockDatabase(application).blockApp("com.example.mail");
        new AppLockDatabase(application).blockApp("com.example.maps");
        bringToFront("com.example.mail", 9000);
        service = Robolectric.buildService(AppOpenListenerService.class).create();

        assertEquals(FingerPatternActivity.class.getName(), lockScreenOpened());
        // Setting screenReset here stands for a successful unlock. With allAppsAtOnce on, that
        // unlock covers every locked app: maps stays open, even after leaving and coming back.
        AppOpenListenerService.screenReset = true;
        bringToFront("com.example.maps", 8000);
        assertNull(lockScreenOpened());

        bringToFront("com.example.other", 7000);
        assertNull(lockScreenOpened());
        bringToFront("com.example.maps", 6000);
        assertNull(lockScreenOpened());

        // After SCREEN_OFF, the next launch of a locked app, maps, opens the pattern screen again.
        // Switching to an unlocked app in between still opens nothing.
        application.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        bringToFront("com.example.other", 5000);
        assertNull(lockScreenOpened());
        bringToFront("com.example.maps", 4000);
        assertEquals(FingerPatternActivity.class.getName(), lockScreenOpened());
    }

    @Test
    public void bootStartsTheGuardOnlyWhenLockingIsEnabled() {
        // The boot receiver reads the enable flag and starts the service only when it is true.
        AppUtils.setEnableDisable(Host.prefs(), false);
        application.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.idle();
        assertNull(shadowOf(application).getNextStartedService());

        AppUtils.setEnableDisable(Host.prefs(), true);
        application.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.idle();
        assertEquals(AppOpenListenerService.class.getName(),
                shadowOf(application).getNextStartedService().getComponent().getClassName());
    }

    private AlertDialog newAppInstalled(String packageName) {
        // Robolectric's sendBroadcast matches no filter with a data scheme: the receiver that the
        // manifest registers for this intent is handed it directly.
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName));
        List<BroadcastReceiver> receivers = shadowOf(application).getReceiversForIntent(added);
        // Exactly one receiver must be registered for the package-added intent.
        assertEquals(1, receivers.size());
        receivers.get(0).onReceive(application, added);
        // Receiving sets NEW_APP_RECEIVED, and every way of closing the dialog tested below clears
        // it again.
        assertTrue(Host.prefs().getBoolean("NEW_APP_RECEIVED"));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void newAppIsLockedOnlyWhenTheUserSaysOk() {
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = "com.example.game";
        app.nonLocalizedLabel = "Game";
        PackageInfo info = new PackageInfo();
        info.packageName = app.packageName;
        info.applicationInfo = app;
        // The package is installed first because the dialog message uses its label, "Game".
        shadowOf(application.getPackageManager()).installPackage(info);
        AppLockDatabase database = new AppLockDatabase(application);

        AlertDialog dialog = newAppInstalled("com.example.game");
        assertEquals("Do you want to lock Game", shadowOf(dialog).getMessage().toString());
        // Only the positive button locks the app. Negative, back and an outside touch each close
        // the dialog without locking.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertFalse(Host.prefs().getBoolean("NEW_APP_RECEIVED"));
        assertFalse(database.getBlockedApps().containsKey("com.example.game"));

        dialog = newAppInstalled("com.example.game");
        // The back key closes the dialog on release, not on press.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(dialog.isShowing());
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(dialog.isShowing());
        assertFalse(Host.prefs().getBoolean("NEW_APP_RECEIVED"));
        assertFalse(database.getBlockedApps().containsKey("com.example.game"));

        dialog = newAppInstalled("com.example.game");
        long now = SystemClock.uptimeMillis();
        // (-50, -50) lies outside the dialog window, so this is a touch outside. It closes the
        // dialog.
        dialog.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, -50, -50, 0));
        dialog.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, -50, -50, 0));
        Host.idle();
        assertFalse(dialog.isShowing());
        assertFalse(Host.prefs().getBoolean("NEW_APP_RECEIVED"));

        dialog = newAppInstalled("com.example.game");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertFalse(Host.prefs().getBoolean("NEW_APP_RECEIVED"));
        assertTrue(database.getBlockedApps().containsKey("com.example.game"));
    }

    @Test
    public void screenOffAndOnMarkALockAsRequiredWhileTheGuardRuns() {
        // the settings as the first launch seeds them
        AppUtils.setLockType(Host.prefs(), "LOCKTYPE_SET_NONE");
        AppUtils.setAllAppsAtOnce(Host.prefs(), false);
        AppUtils.setEnableDisable(Host.prefs(), true);
        AppUtils.setDisableFingerprint(Host.prefs(), false);
        AppUtils.setAppLockSettings(Host.prefs(), "APP_DEVICE_LOCKED_EXIT");
        AppUtils.setNewAppReceived(Host.prefs(), false);
        service = Robolectric.buildService(AppOpenListenerService.class).create();

        // While the service runs, SCREEN_OFF sets LOCK_REQUIRED.
        application.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Host.idle();
        assertTrue(Host.prefs().getBoolean("LOCK_REQUIRED"));

        Host.prefs().putBoolean("LOCK_REQUIRED", false);
        // With "APP_DEVICE_LOCKED_EXIT", SCREEN_ON leaves LOCK_REQUIRED unset.
        application.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Host.idle();
        assertFalse(Host.prefs().getBoolean("LOCK_REQUIRED"));

        // With "APP_DEVICE_LOCKED", SCREEN_ON sets LOCK_REQUIRED and marks the device lock as
        // handled. Once it is marked handled, a later SCREEN_ON leaves LOCK_REQUIRED false.
        AppUtils.setAppLockSettings(Host.prefs(), "APP_DEVICE_LOCKED");
        application.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Host.idle();
        assertTrue(Host.prefs().getBoolean("LOCK_REQUIRED"));
        assertTrue(AppUtils.isDeviceLockHandled(Host.prefs()));

        Host.prefs().putBoolean("LOCK_REQUIRED", false);
        application.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Host.idle();
        assertFalse(Host.prefs().getBoolean("LOCK_REQUIRED"));

        service.destroy();
        service = null;
        // Once the service is destroyed, SCREEN_OFF no longer sets LOCK_REQUIRED, so the screen
        // receiver lives only as long as the service.
        application.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Host.idle();
        assertFalse(Host.prefs().getBoolean("LOCK_REQUIRED"));
    }
}
