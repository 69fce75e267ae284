package com.gardatix.chocolate.applock.activity;

public interface UnlockCallback {
    /**
     * Reports that the user locked (true) or unlocked (false) packageName; result is always 1.
     */
    void onUnlockResult(String packageName, int result, boolean locked);
}
