package com.gardatix.chocolate.applock.activity;

public interface UnlockCallback {
    /**
     * Reports an unlock outcome for packageName, a result code and where the unlock came from.
     */
    void onUnlockResult(String packageName, int result, boolean isUnlockedFromMain);
}
