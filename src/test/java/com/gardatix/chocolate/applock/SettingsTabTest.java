/*
 * Drives MainActivity's settings tab and toolbar through Robolectric, with locking enabled, a PIN
 * lock type and fingerprint hardware reported. Each test clicks views by id and then checks three
 * things: what the preferences hold, the static fields of AppOpenListenerService, and the intents
 * the activity started or stopped. Every action that changes state goes through Host.idle before
 * anything is asserted. Each test first drains the activity start that creation queues.
 */
package com.gardatix.chocolate.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import app.lock.data.AppUtils;

import com.gardatix.chocolate.applock.activity.lock.FingerPinActivity;
import com.gardatix.chocolate.applock.activity.lock.SetupPatternActivity;
import com.gardatix.chocolate.applock.activity.main.MainActivity;
import com.gardatix.chocolate.applock.services.AppOpenListenerService;
import com.gardatix.chocolate.div.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

/** The Settings tab, and the share and rate buttons of the toolbar. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTabTest {

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        ((ShadowFingerprintManager) Shadow.extract(Host.context().getSystemService(Context.FINGERPRINT_SERVICE)))
                .setIsHardwareDetected(true);
        // These values are written before the activity is built, so its creation already sees
        // them.
        Host.prefs().putBoolean("isNotFirstTime", true);
        AppUtils.setEnableDisable(Host.prefs(), true);
        AppUtils.setAppLockSettings(Host.prefs(), "APP_DEVICE_LOCKED_EXIT");
        AppUtils.setLockType(Host.prefs(), "LOCKTYPE_PIN");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle();
    }

    /**
     * Every click here is followed by Host.idle. Buttons inside dialogs are clicked directly
     * instead and skip it.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        Host.idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsAreSavedAndHandedToTheService() {
        // Creation has already started FingerPinActivity. Reading it pops it from the
        // started-activity queue, so later reads see only what the clicks start.
        assertEquals(FingerPinActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        ShadowActivity shadow = shadowOf(activity);

        // Going from enabled to disabled clears the flag, stops the service and relabels the
        // button to offer enabling.
        click(R.id.enable_disable);
        assertFalse(AppUtils.isEnableDisable(Host.prefs()));
        assertEquals(AppOpenListenerService.class.getName(), shadow.getNextStoppedService().getComponent().getClassName());
        assertEquals(activity.getString(R.string.setenable), text(R.id.enable_disable));
        // Drops the service start queued during creation, so the read after re-enabling sees the
        // start that this click causes.
        shadow.getNextStartedService();
        click(R.id.enable_disable);
        assertTrue(AppUtils.isEnableDisable(Host.prefs()));
        assertEquals(AppOpenListenerService.class.getName(), shadow.getNextStartedService().getComponent().getClassName());
        assertEquals(activity.getString(R.string.setdisable), text(R.id.enable_disable));

        click(R.id.lock_settings);
        Dialog lockSettings = ShadowDialog.getLatestDialog();
        // Picking lock-on-device-lock also turns all-apps-at-once on, both in the preferences and
        // in the service's static field. Picking lock-on-lock-or-exit then turns it off again.
        lockSettings.findViewById(R.id.activeOnlock).performClick();
        assertEquals("APP_DEVICE_LOCKED", AppUtils.getAppLockSettings(Host.prefs()));
        assertTrue(AppUtils.isAllAppsAtOnce(Host.prefs()));
        assertTrue(AppOpenListenerService.allAppsAtOnce);
        lockSettings.findViewById(R.id.activeOnlockOrExit).performClick();
        assertEquals("APP_DEVICE_LOCKED_EXIT", AppUtils.getAppLockSettings(Host.prefs()));
        assertFalse(AppUtils.isAllAppsAtOnce(Host.prefs()));
        lockSettings.findViewById(R.id.app_lock_setting_close).performClick();
        assertFalse(lockSettings.isShowing());

        // All-apps-at-once is false after the previous choice, so this click sets it to true.
        click(R.id.all_apps_atonce);
        assertTrue(AppUtils.isAllAppsAtOnce(Host.prefs()));
        assertTrue(AppOpenListenerService.allAppsAtOnce);
        click(R.id.disable_finger_print);
        assertTrue(AppUtils.isDisableFingerprint(Host.prefs()));
        assertTrue(AppOpenListenerService.disableFingerprint);

        // Feedback goes out through a chooser that wraps an ACTION_SEND with exactly one recipient
        // address.
        click(R.id.send_feedback);
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(1, mail.getStringArrayExtra(Intent.EXTRA_EMAIL).length);
    }

    @Test
    public void changingTheLockTypeGoesThroughTheSetupScreenAndTheBus() {
        shadowOf(activity).getNextStartedActivity();
        click(R.id.change_pincode_settings);
        Dialog chooser = ShadowDialog.getLatestDialog();
        chooser.findViewById(R.id.lock_type_pattern).performClick();
        // Picking pattern starts SetupPatternActivity for a result; it does not store the new type
        // on the spot.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SetupPatternActivity.class.getName(), started.intent.getComponent().getClassName());
        // Right after the OK result the stored type is still PIN. It becomes PATTERN, in the
        // preferences and in the service, only once Host.idle has run, and by then the chooser is
        // closed.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals("LOCKTYPE_PIN", AppUtils.getLockType(Host.prefs()));
        Host.idle();
        assertEquals("LOCKTYPE_PATTERN", AppUtils.getLockType(Host.prefs()));
        assertEquals("LOCKTYPE_PATTERN", AppOpenListenerService.lockType);
        assertFalse(chooser.isShowing());
    }

    @Test
    public void shareAndRateOpenTheChooserAndTheStorePage() {
        ShadowActivity shadow = shadowOf(activity);
        // Drains the creation start so that the share intent is the next one read.
        shadow.getNextStartedActivity();
        click(R.id.share_app);
        Intent share = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent text = share.getParcelableExtra(Intent.EXTRA_INTENT);
        // Both the shared text and the rate link end with id= followed by this package's name.
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=" + activity.getPackageName()));
        click(R.id.rate_app);
        Intent rate = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertTrue(rate.getData().toString().endsWith("id=" + activity.getPackageName()));
    }
}
