/*
 * Lazily created singleton wrapping the "applock" SharedPreferences file; writes use apply, so
 * they return at once and persist in the background while reads already see the new value.
 */
package app.lock.data;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {

    private static Preferences instance;
    private SharedPreferences prefs;

    private Preferences(Context context) {
        prefs = context.getSharedPreferences("applock", Context.MODE_PRIVATE);
    }

    public static Preferences getInstance(Context context) {
        if (instance == null){
            // Only the first caller's context is used; contexts passed later are ignored.
            instance = new Preferences(context);
        }
        return instance;
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public String getString(String key) {
        return prefs.getString(key, null);
    }

    /**
     * Passing a null value fails with a NullPointerException when it is unboxed.
     */
    public void putBoolean(String key, Boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public Boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }
}
