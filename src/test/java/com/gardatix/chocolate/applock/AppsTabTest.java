/*
 * Robolectric tests of the main screen's app list. setUp clears the app's static state through
 * Host and registers three fake launcher apps in the shadow package manager. The helpers idle the
 * main looper, lay out the RecyclerView by hand and read a row's label or lock switch. The tests
 * check that locked apps come first and the rest sort by label regardless of case, that taps
 * persist to AppLockDatabase and AppOpenListenerService.lockedApps, and that the loaded list
 * reaches the adapter only through the main looper.
 */
package com.gardatix.chocolate.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.lock.data.AppLockDatabase;

import com.gardatix.chocolate.applock.activity.main.MainActivity;
import com.gardatix.chocolate.applock.services.AppOpenListenerService;
import com.gardatix.chocolate.div.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/** The Apps tab lists the launcher apps and locks or unlocks them. */
@RunWith(RobolectricTestRunner.class)
public class AppsTabTest {

    /**
     * Shadow of the application's package manager, kept so addLauncherApp can install apps into
     * it.
     */
    private ShadowPackageManager packages;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        packages = shadowOf(Host.context().getPackageManager());
        addLauncherApp("com.example.zoo", "Zoo");
        addLauncherApp("com.example.mail", "Mail");
        addLauncherApp("com.example.alpha", "alpha");
    }

    /**
     * Registers the app twice: as an installed package, so its label can be looked up, and as a
     * resolver match for the MAIN/LAUNCHER intent, so a query for launcher activities returns it.
     * The label is set as nonLocalizedLabel, which loadLabel returns as it is.
     */
    private void addLauncherApp(String packageName, String label) {
        ApplicationInfo application = new ApplicationInfo();
        application.packageName = packageName;
        application.nonLocalizedLabel = label;
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = application;
        packages.installPackage(info);
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.activityInfo = new ActivityInfo();
        resolveInfo.activityInfo.packageName = packageName;
        resolveInfo.activityInfo.name = packageName + ".Main";
        resolveInfo.activityInfo.applicationInfo = application;
        packages.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), resolveInfo);
    }

    /**
     * Idling first lets results posted to the main looper reach the adapter. The manual measure
     * and layout at 480 by 800 are needed because rows that have not been laid out have no view
     * holder to find.
     */
    private static RecyclerView list(MainActivity activity) {
        Host.idle();
        RecyclerView list = activity.findViewById(R.id.rv_app_list);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    /**
     * Throws a NullPointerException when the position was not laid out, so callers must fetch the
     * list through list() first.
     */
    private static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String name(RecyclerView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.tv_choose_apps_app_name)).getText().toString();
    }

    private static SwitchCompat lock(RecyclerView list, int position) {
        return row(list, position).findViewById(R.id.cwb_choose_app_switch);
    }

    @Test
    public void listsOtherLauncherAppsLockedFirstAndLocksThem() {
        // Zoo is locked before the activity starts, so it must be listed first even though its
        // label sorts last. "alpha" before "Mail" shows that the sort ignores case.
        new AppLockDatabase(Host.context()).blockApp("com.example.zoo");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView list = list(controller.get());

        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Zoo", name(list, 0));
        assertEquals("alpha", name(list, 1));
        assertEquals("Mail", name(list, 2));
        assertTrue(lock(list, 0).isChecked());
        assertFalse(lock(list, 1).isChecked());

        // Row 0 unlocks Zoo and row 1 locks alpha. The tap on row 2's name, not its switch, also
        // locks Mail, so the row text toggles too. That leaves alpha and mail stored, which is the
        // expected size of 2.
        lock(list, 0).performClick();
        lock(list, 1).performClick();
        row(list, 2).findViewById(R.id.tv_choose_apps_app_name).performClick();
        assertEquals(2, new AppLockDatabase(Host.context()).getBlockedApps().size());
        assertTrue(new AppLockDatabase(Host.context()).getBlockedApps().containsKey("com.example.mail"));
        assertTrue(AppOpenListenerService.lockedApps.containsKey("com.example.alpha"));
        assertFalse(AppOpenListenerService.lockedApps.containsKey("com.example.zoo"));

        // Recreating rebuilds the list from the database. The new order is alpha and Mail (both
        // locked) and then Zoo, so a locked app is listed second and an unlocked one third.
        controller.recreate();
        list = list(controller.get());
        assertEquals("alpha", name(list, 0));
        assertEquals("Mail", name(list, 1));
        assertEquals("Zoo", name(list, 2));
        assertTrue(lock(list, 1).isChecked());
        assertFalse(lock(list, 2).isChecked());
    }

    /**
     * The overridden executor only collects tasks, so background.get(0) is the list load. It
     * relies on that load being the first task queued.
     */
    @Test
    public void theShownListChangesOnlyOnTheMainThread() throws Exception {
        List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView.Adapter<?> adapter = ((RecyclerView) activity.findViewById(R.id.rv_app_list)).getAdapter();
        // Running the load on a separate thread and joining leaves the adapter still empty: the
        // result has to be posted to the main looper, and it arrives only when list() idles that
        // looper.
        Thread load = new Thread(background.get(0));
        load.start();
        load.join();
        assertEquals(0, adapter.getItemCount());
        assertEquals(3, list(activity).getAdapter().getItemCount());
    }
}
