/*
 * Launches MainActivity through Robolectric after Host.reset and checks the first run. It looks at
 * the defaults stored, the dialogs shown over the screen, the two tabs and the service start. A
 * second test sets Build.MANUFACTURER to Xiaomi and follows the autostart prompt's two buttons.
 */
package com.gardatix.chocolate.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import app.lock.data.AppUtils;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.gardatix.chocolate.applock.activity.main.MainActivity;
import com.gardatix.chocolate.applock.services.AppOpenListenerService;
import com.gardatix.chocolate.div.R;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The first launch of the launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        Host.reset();
    }

    @Test
    public void firstLaunchSeedsDefaultsAsksForUsageAccessAndALockType() {
        // With usage access at MODE_IGNORED, the screen is expected to show the usage-access
        // dialog found below.
        Host.usageAccess(AppOpsManager.MODE_IGNORED);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Host.idle();

        // Nothing is written to the preferences before the build, so these three values are what
        // the first launch stores.
        assertEquals("LOCKTYPE_SET_NONE", AppUtils.getLockType(Host.prefs()));
        assertTrue(AppUtils.isEnableDisable(Host.prefs()));
        assertEquals("APP_DEVICE_LOCKED_EXIT", AppUtils.getAppLockSettings(Host.prefs()));
        assertEquals(Typeface.createFromAsset(activity.getAssets(), "Gandhi_Sans_Regular.ttf"), Typeface.SERIF);

        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        SweetAlertDialog usageDialog = null;
        AlertDialog chooser = null;
        // Picks out each dialog by type. If several of one type were shown, the last one in the
        // list wins, and if none was shown the assertNotNull checks below fail.
        for (Dialog dialog : dialogs) {
            if (dialog instanceof SweetAlertDialog) usageDialog = (SweetAlertDialog) dialog;
            if (dialog instanceof AlertDialog) chooser = (AlertDialog) dialog;
        }
        assertNotNull(usageDialog);
        // The usage-access dialog cannot be cancelled, and a back press leaves the lock-type
        // chooser open. A first run therefore stays on both until one is answered.
        assertFalse(shadowOf(usageDialog).isCancelable());
        assertNotNull(chooser);
        chooser.onBackPressed();
        assertTrue(chooser.isShowing());
        assertNotNull(chooser.findViewById(R.id.lock_type_pin));

        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Apps", tabs.getTabAt(0).getText());
        assertEquals("Settings", tabs.getTabAt(1).getText());
        tabs.getTabAt(1).select();
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());

        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(AppOpenListenerService.class.getName(), service.getComponent().getClassName());

        usageDialog.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        // Confirming opens the system usage-access settings by action rather than by component.
        assertEquals("android.settings.USAGE_ACCESS_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void onXiaomiTheAutostartPromptComesFirstAndExitClosesTheScreen() {
        // Build.MANUFACTURER is a static final field, so it is overwritten through
        // ReflectionHelpers before the activity is built.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Xiaomi");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No Host.idle runs here, so only the dialogs shown during setup are searched. The last
        // SweetAlertDialog among them is expected to be the autostart prompt.
        SweetAlertDialog autostart = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof SweetAlertDialog) autostart = (SweetAlertDialog) dialog;
        }
        TextView body = autostart.findViewById(cn.pedant.SweetAlert.R.id.content_text);
        assertEquals(activity.getString(R.string.autostart_request_body), body.getText().toString());

        autostart.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        // Confirming records the permission as given and opens an activity in the
        // com.miui.securitycenter package. Cancelling instead finishes MainActivity.
        assertTrue(Host.prefs().getBoolean("KEY_IS_AUTOSTART_PERMISSION_GIVEN"));
        assertEquals("com.miui.securitycenter", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());

        autostart.findViewById(cn.pedant.SweetAlert.R.id.cancel_button).performClick();
        assertTrue(activity.isFinishing());
    }
}
