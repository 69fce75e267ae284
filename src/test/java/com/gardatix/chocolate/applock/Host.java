/*
 * Static helpers shared by the tests. context and prefs give the Robolectric application and its
 * Preferences singleton. reset clears static state and must run before a test touches prefs. idle
 * drains the main looper. usageAccess sets the usage-stats app-op mode for this app. draw turns
 * node numbers into touch events on a Lock9View.
 */
package com.gardatix.chocolate.applock;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import app.lock.data.MainThreadBus;
import app.lock.data.Preferences;

import com.gardatix.chocolate.applock.services.AppOpenListenerService;
import com.takwolf.android.lock9.Lock9View;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;

/** What the tests share: a clean start for the app's static state, and a user's hands. */
public final class Host {

    private Host() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The app keeps singletons in static fields, which outlive one test in Robolectric's sandbox. */
    public static void reset() throws Exception {
        // Each listed class must declare a static field named exactly "instance". Otherwise
        // getDeclaredField throws NoSuchFieldException and every setUp that calls reset fails.
        for (Class<?> type : new Class<?>[]{Preferences.class, MainThreadBus.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        AppOpenListenerService.lockedApps = null;
        AppOpenListenerService.lockType = null;
        AppOpenListenerService.screenReset = false;
        AppOpenListenerService.allAppsAtOnce = false;
        AppOpenListenerService.lastLaunchedApp = "";
        AppOpenListenerService.currentLockedApp = "";
        // AsyncTask work then runs inline on the calling thread, so loads finish before setup
        // returns. A test may override this again, as the Apps tab test does.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * mode is an AppOpsManager mode such as MODE_ALLOWED or MODE_IGNORED, set for this app's own
     * uid and package.
     */
    public static void usageAccess(int mode) {
        Context context = context();
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, context.getApplicationInfo().uid,
                context.getPackageName(), mode);
    }

    public static Preferences prefs() {
        return Preferences.getInstance(context());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws through the given nodes (1 to 9, row by row) with one finger, as a user would. */
    public static void draw(Lock9View view, int... nodes) {
        long time = SystemClock.uptimeMillis();
        float x = 0;
        float y = 0;
        for (int i = 0; i < nodes.length; i++) {
            // Aims at the centre of the node's cell in a 3 by 3 grid. For example, node 5 has
            // column (4 % 3) = 1 and row 4 / 3 = 1, so x = width * 3 / 6 and y = height * 3 / 6,
            // the middle of the view. Node 1 gives width / 6 and height / 6.
            x = view.getWidth() * (((nodes[i] - 1) % 3) * 2 + 1) / 6f;
            y = view.getHeight() * (((nodes[i] - 1) / 3) * 2 + 1) / 6f;
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // The gesture ends with an UP at the last point, and all events share one timestamp. With
        // no nodes, only an UP at (0, 0) is sent.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }
}
