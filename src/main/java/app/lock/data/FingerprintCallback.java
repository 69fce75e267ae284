/*
 * Starts a fingerprint scan and reports its outcome: authenticate checks the USE_FINGERPRINT
 * permission and hands this object to FingerprintManager as its callback, after which the
 * framework calls back one of the four overrides. Only a successful match reaches the LockListener
 * through onUnlocked; errors, failed attempts and help hints are just logged.
 */
package app.lock.data;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.util.Log;

import androidx.core.content.ContextCompat;

import app.lock.LockListener;

public class FingerprintCallback extends FingerprintManager.AuthenticationCallback {
    private LockListener listener;
    private Context context;

    public FingerprintCallback(Context context, LockListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void authenticate(FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject) {
        CancellationSignal cancellationSignal = new CancellationSignal();
        // The cancel listener only logs, and the signal is not kept, so nothing in this class can
        // stop a running scan.
        cancellationSignal.setOnCancelListener(new CancellationSignal.OnCancelListener() {

            @Override
            public void onCancel() {
                Log.e("Authentication", "onCancelled");
            }
        });
        // Without the runtime permission the method returns silently, so no callback at all, not
        // even onAuthenticationError, arrives.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            // Flags are 0 and the handler null; any exception while starting the scan is printed
            // and swallowed.
            manager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        Log.e("Authentication", "onAuthenticationError" + errString);
    }

    @Override
    public void onAuthenticationFailed() {
        Log.e("Authentication", "onAuthenticationFailed ");
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        Log.e("Authentication", "onAuthenticationHelp" + helpString);
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        Log.e("Fingerprint", "Fingerprint authontication success");
        listener.onUnlocked();

    }
}
