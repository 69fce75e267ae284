/*
 * Callback that FingerprintCallback invokes once a fingerprint authentication succeeds.
 */
package app.lock;

public interface LockListener {
    void onUnlocked();
}
