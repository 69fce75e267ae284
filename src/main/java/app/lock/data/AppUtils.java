/*
 * Gathers static helpers: three launch outside activities (store page, share sheet, mail chooser),
 * most others read or write one named setting through Preferences, getAppLabel resolves a display
 * name, and isServiceRunning scans running services. Each getter and setter pair share the same
 * string key, so a value written by setLockPin is read back by getLockPin, and changing a key
 * string leaves earlier stored values unreachable. Unset keys read as null for strings and false
 * for booleans, as Preferences defaults them.
 */
package app.lock.data;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.gardatix.chocolate.applock.activity.App;

public class AppUtils implements Marker {
    public static void rateApp(Context context) {
        // Opens the Google Play details page for this app's own package through whichever activity
        // handles the web URL.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
    }

    public static void shareApp(Context context) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, "ApzLock - Fingerprint, Pattern, PIN lock. Download at \nhttps://play.google.com/store/apps/details?id=" + App.getAppContext().getPackageName());
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Wrapping the intent in a chooser makes the system show the app picker every time instead
        // of using a remembered default handler.
        context.startActivity(Intent.createChooser(intent, "Share With"));
    }

    public static void sendFeedback(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/text");
        // FLAG_ACTIVITY_NEW_TASK is set on the inner intent, not on the chooser that gets started.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@example.com"});
        intent.putExtra(Intent.EXTRA_SUBJECT, "ApzLock: Bug/Feedback");
        context.startActivity(Intent.createChooser(intent, "Send Mail"));
    }

    public static void setPatternLock(Preferences prefs, String value) {
        prefs.putString("PATTERN_LOCK", value);
    }

    public static String getPatternLock(Preferences prefs) {
        return prefs.getString("PATTERN_LOCK");
    }

    public static void setLockPin(Preferences prefs, String value) {
        prefs.putString("LOCK_PIN", value);
    }

    public static String getLockPin(Preferences prefs) {
        return prefs.getString("LOCK_PIN");
    }

    public static String getLockType(Preferences prefs) {
        return prefs.getString("LOCKTYPE");
    }

    public static void setLockType(Preferences prefs, String value) {
        prefs.putString("LOCKTYPE", value);
    }

    /**
     * ENABLE_DISABLE and the other boolean flags below read as false until first written, so a
     * fresh install sees them all as off.
     */
    public static void setEnableDisable(Preferences prefs, boolean value) {
        prefs.putBoolean("ENABLE_DISABLE", value);
    }

    public static boolean isEnableDisable(Preferences prefs) {
        return prefs.getBoolean("ENABLE_DISABLE");
    }

    public static void setDisableFingerprint(Preferences prefs, boolean value) {
        prefs.putBoolean("DISABLE_FINGERPRINT", value);
    }

    public static boolean isDisableFingerprint(Preferences prefs) {
        return prefs.getBoolean("DISABLE_FINGERPRINT");
    }

    public static void setAllAppsAtOnce(Preferences prefs, boolean value) {
        prefs.putBoolean("ALL_APPS_ATONCE", value);
    }

    public static boolean isAllAppsAtOnce(Preferences prefs) {
        return prefs.getBoolean("ALL_APPS_ATONCE");
    }

    public static void setNewAppReceived(Preferences pref, boolean bol) {
        pref.putBoolean("NEW_APP_RECEIVED", bol);
    }

    /**
     * Falls back to defaultVal when pkg is null or empty, when the package is not installed, or
     * when its label is empty; for example getAppLabel(ctx, "", "AppName") returns "AppName"
     * without querying the package manager.
     */
    public static String getAppLabel(Context context, String pkg, String defaultVal) {

        if (pkg != null && !pkg.isEmpty()){
            try {
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(pkg, 0);
                CharSequence temp = context.getPackageManager().getApplicationLabel(ai);
                if (temp != null && temp.length() != 0) {
                    defaultVal = temp.toString();
                }
            } catch (PackageManager.NameNotFoundException e) {
                // A missing package is only logged, so the caller still receives defaultVal.
                e.printStackTrace();
            }
        }
        return defaultVal;
    }

    public static void setLockRequired(Preferences prefs, boolean value) {
        prefs.putBoolean("LOCK_REQUIRED", value);
    }

    public static void setDeviceLockHandled(Preferences prefs, boolean value) {
        prefs.putBoolean("DEVICE_LOCK_HANDLED", value);
    }

    public static boolean isDeviceLockHandled(Preferences prefs) {
        return prefs.getBoolean("DEVICE_LOCK_HANDLED");
    }

    public static void setAppLockSettings(Preferences prefs, String pkg){
        prefs.putString("APP_LOCK_SETTINGS",pkg);
    }

    public static String getAppLockSettings(Preferences prefs){
        return prefs.getString("APP_LOCK_SETTINGS");
    }

    public static boolean isServiceRunning(Context context, String service) {
        // Matches on the fully qualified class name, so service must be passed in the form
        // Class.getName() gives; a simple name never matches. On Android 8.0 and later
        // getRunningServices reports only the caller's own services, so this can only detect
        // services of this app.
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo runningServiceInfo : activityManager.getRunningServices(Integer.MAX_VALUE)) {
            if (runningServiceInfo.service.getClassName().equals(service)) {
                return true;
            }
        }
        return false;
    }

}
