/*
 * Robolectric tests of the PIN and pattern screens. The setup screens must accept the same entry
 * twice, and the first-launch chooser must save a lock type only when setup returns RESULT_OK. The
 * unlock screens must accept only the stored PIN or pattern. Every test starts from Host.reset.
 * The helpers click buttons in order, read a TextView's text, and scan the Robolectric log for a
 * stored pattern.
 */
package com.gardatix.chocolate.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.lock.data.AppUtils;

import com.gardatix.chocolate.applock.activity.lock.FingerPatternActivity;
import com.gardatix.chocolate.applock.activity.lock.FingerPinActivity;
import com.gardatix.chocolate.applock.activity.lock.SetupPatternActivity;
import com.gardatix.chocolate.applock.activity.lock.SetupPinActivity;
import com.gardatix.chocolate.applock.activity.main.MainActivity;
import com.gardatix.chocolate.applock.activity.pattern_activities.InitiatePattern;
import com.gardatix.chocolate.applock.services.AppOpenListenerService;
import com.gardatix.chocolate.div.R;
import com.takwolf.android.lock9.Lock9View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Setting and giving the PIN and the pattern, on the screens of both versions. */
@RunWith(RobolectricTestRunner.class)
public class LockScreensTest {

    @Before
    public void setUp() throws Exception {
        Host.reset();
    }

    private static void press(Activity activity, int... ids) {
        for (int id : ids) {
            activity.findViewById(id).performClick();
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The drawn pattern is the unlock secret, so no log line may hold it. */
    private static void assertPatternNotLogged(String pattern) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // The log message is passed as the failure text, so a failing run shows the offending
            // line.
            assertFalse(item.msg, item.msg.contains(pattern));
        }
    }

    @Test
    public void setupPinNeedsTheSameFourDigitsTwice() {
        SetupPinActivity activity = Robolectric.buildActivity(SetupPinActivity.class).setup().get();
        // The label check shows the keypad buttons were bound to their digits.
        assertEquals("1", text(activity, R.id.but_1));
        press(activity, R.id.but_1, R.id.but_2, R.id.but_3, R.id.but_4);
        assertEquals(activity.getString(R.string.re_set_pin), text(activity, R.id.status_info));
        press(activity, R.id.but_4, R.id.but_3, R.id.but_2, R.id.but_1);
        assertEquals(activity.getString(R.string.pin_error), text(activity, R.id.status_info));
        assertEquals("", text(activity, R.id.popup_edit_text));

        // 5, 6, 7, back (deleting 7), 8, 0 gives "5680" as the first entry. The next three digits
        // 5, 6, 8 are not yet four, so the screen stays open. The final 0 completes a matching
        // "5680".
        press(activity, R.id.but_5, R.id.but_6, R.id.but_7, R.id.popup_back, R.id.but_8, R.id.but_0);
        press(activity, R.id.but_5, R.id.but_6, R.id.but_8);
        assertFalse(activity.isFinishing());
        press(activity, R.id.but_0);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("5680", AppUtils.getLockPin(Host.prefs()));
        assertEquals("LOCKTYPE_PIN", AppOpenListenerService.lockType);
    }

    @Test
    public void setupPatternNeedsTheSameDrawingTwiceAndClearStartsOver() {
        SetupPatternActivity activity = Robolectric.buildActivity(SetupPatternActivity.class).setup().get();
        Lock9View view = activity.findViewById(R.id.lock_9_view);
        // The first drawing moves to the confirm prompt, and a different second drawing gives
        // pattern_fail. Clear returns to the first prompt whatever was drawn before it, so the
        // 7-8-9 drawing is dropped.
        Host.draw(view, 1, 2, 3);
        assertEquals(activity.getString(R.string.re_drawpattern), text(activity, R.id.hint_pattern_text));
        Host.draw(view, 1, 5, 9);
        assertEquals(activity.getString(R.string.pattern_fail), text(activity, R.id.hint_pattern_text));
        Host.draw(view, 7, 8, 9);
        press(activity, R.id.clear_pattern);
        assertEquals(activity.getString(R.string.set_pattern), text(activity, R.id.hint_pattern_text));
        Host.draw(view, 1, 4, 7, 8);
        Host.draw(view, 1, 4, 7, 8);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The pattern is stored as the node numbers in drawing order, as a digit string.
        assertEquals("1478", AppUtils.getPatternLock(Host.prefs()));
        assertEquals("LOCKTYPE_PATTERN", AppOpenListenerService.lockType);
    }

    @Test
    public void initiatePatternOfTheOtherVersionStoresAMatchingPattern() {
        InitiatePattern activity = Robolectric.buildActivity(InitiatePattern.class).setup().get();
        Lock9View view = activity.findViewById(R.id.lock_9_view);
        Host.draw(view, 3, 5, 7);
        // A mismatch leaves the result as RESULT_CANCELED, so no result is set until a pair
        // matches.
        Host.draw(view, 3, 5, 8);
        assertEquals(activity.getString(R.string.pattern_fail), text(activity, R.id.hint_pattern_text));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        Host.draw(view, 2, 5, 8);
        Host.draw(view, 2, 5, 8);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("258", AppUtils.getPatternLock(Host.prefs()));
        assertPatternNotLogged("258");
    }

    @Test
    public void chooserOnFirstLaunchSavesTheTypeOnlyWhenSetupSucceeds() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle();
        ((RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.lock_type_pattern)).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SetupPatternActivity.class.getName(), started.intent.getComponent().getClassName());

        // A cancelled setup keeps the type at "LOCKTYPE_SET_NONE" and the chooser stays open. A
        // RESULT_OK from PIN setup saves "LOCKTYPE_PIN" and dismisses the chooser.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals("LOCKTYPE_SET_NONE", AppUtils.getLockType(Host.prefs()));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        ((RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.lock_type_pin)).performClick();
        started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SetupPinActivity.class.getName(), started.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals("LOCKTYPE_PIN", AppUtils.getLockType(Host.prefs()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void backingOutOfSetupAgainLeavesNoChooserBehind() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle();
        // Counts the dialogs still showing after each cancelled round. Equal counts mean a second
        // cancel does not leave one more chooser showing than the first did.
        int[] showing = new int[2];
        for (int round = 0; round < 2; round++) {
            ShadowDialog.getLatestDialog().findViewById(R.id.lock_type_pin).performClick();
            Intent setup = shadowOf(activity).getNextStartedActivityForResult().intent;
            shadowOf(activity).receiveResult(setup, Activity.RESULT_CANCELED, null);
            Host.idle();
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                showing[round] += dialog.isShowing() ? 1 : 0;
            }
        }
        assertEquals(showing[0], showing[1]);
    }

    @Test
    public void pinLockUnlocksOnlyWithTheStoredPin() {
        AppUtils.setLockPin(Host.prefs(), "2468");
        FingerPinActivity activity = Robolectric.buildActivity(FingerPinActivity.class).setup().get();
        // 2469 differs from the stored 2468 only in its last digit. It is rejected and the field
        // is cleared.
        press(activity, R.id.but_2, R.id.but_4, R.id.but_6, R.id.but_9);
        assertEquals(activity.getString(R.string.wrong_pin), text(activity, R.id.status_info));
        assertEquals("", text(activity, R.id.popup_edit_text));
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        // Back deletes the 5, leaving "24". Then 6 and 8 make the stored "2468". The unlock moves
        // the task back, sets screenReset, and resets both the prompt and the field for the next
        // launch.
        press(activity, R.id.but_2, R.id.but_4, R.id.but_5, R.id.popup_back);
        assertEquals("24", text(activity, R.id.popup_edit_text));
        press(activity, R.id.but_6, R.id.but_8);
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertTrue(AppOpenListenerService.screenReset);
        assertEquals(activity.getString(R.string.enter_pincode), text(activity, R.id.status_info));
        assertEquals("", ((EditText) activity.findViewById(R.id.popup_edit_text)).getText().toString());

        // Back on the lock screen starts an intent with the home category.
        activity.onBackPressed();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void patternLockUnlocksOnlyWithTheStoredPattern() {
        AppUtils.setPatternLock(Host.prefs(), "1235");
        FingerPatternActivity activity = Robolectric.buildActivity(FingerPatternActivity.class).setup().get();
        Lock9View view = activity.findViewById(R.id.lock_9_view);
        // 1-2-3 is only a prefix of the stored "1235" and is rejected. A successful unlock resets
        // the hint to set_pattern.
        Host.draw(view, 1, 2, 3);
        assertEquals(activity.getString(R.string.wrong_pattern), text(activity, R.id.hint_pattern_text_unlock));
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        Host.draw(view, 1, 2, 3, 5);
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertTrue(AppOpenListenerService.screenReset);
        assertEquals(activity.getString(R.string.set_pattern), text(activity, R.id.hint_pattern_text_unlock));
    }

    @Test
    public void patternLockOfTheOtherVersionFinishesOnTheStoredPattern() {
        AppUtils.setPatternLock(Host.prefs(), "9631");
        AppCompatActivity activity = Robolectric.buildActivity(
                com.gardatix.chocolate.applock.activity.pattern_activities.FingerPatternActivity.class).setup().get();
        Lock9View view = activity.findViewById(R.id.lock_9_view);
        // This version finishes itself on success instead of moving the task back. 9-6-3 is
        // rejected and 9-6-3-1 matches "9631".
        Host.draw(view, 9, 6, 3);
        assertEquals(activity.getString(R.string.wrong_pattern), text(activity, R.id.hint_pattern_text_unlock));
        assertFalse(activity.isFinishing());
        Host.draw(view, 9, 6, 3, 1);
        assertTrue(activity.isFinishing());
        assertPatternNotLogged("9631");
    }
}
