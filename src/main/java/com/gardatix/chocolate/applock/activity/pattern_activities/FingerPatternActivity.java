/*
 * Locks the screen behind a 3x3 pattern and, when allowed, a fingerprint, and finishes the
 * activity on either success. onCreate sets up the pattern callback. Then, on API 23 and later
 * with fingerprint not turned off, it runs canUseFingerprint, createKey and initCipher in that
 * order; createKey must come first because it sets the keyStore field that initCipher reads. A
 * cipher bound to the "smartLock" keystore key is wrapped in a CryptoObject and handed to
 * FingerprintCallback, which calls onUnlocked on a match. Back sends the user to the home screen
 * rather than to the locked app.
 */
package com.gardatix.chocolate.applock.activity.pattern_activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

import app.lock.LockListener;
import app.lock.data.AppUtils;
import app.lock.data.FingerprintCallback;
import app.lock.data.Preferences;

import com.gardatix.chocolate.div.R;
import com.takwolf.android.lock9.Lock9View;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class FingerPatternActivity extends AppCompatActivity implements LockListener {
    Preferences settings;
    Lock9View patternView;
    TextView hintText;
    ImageView fingerCheckIcon;
    FingerprintManager fingerprintManager;
    private KeyStore keyStore;
    private Cipher cipher;
    /**
     * Read once in onCreate from the saved settings; when true, no fingerprint icon, key or cipher
     * work happens.
     */
    private boolean fingerprintDisabled;

    KeyguardManager keyguardManager;


    /**
     * Tries four checks in order and returns false at the first one that fails, after logging it:
     * sensor present, a finger enrolled, USE_FINGERPRINT granted, and a secure lock screen set. It
     * also stores the fingerprint manager in the field that onCreate later passes to authenticate.
     */
    private boolean canUseFingerprint() {

        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);

        try {
            if (!fingerprintManager.isHardwareDetected()) {
                Log.e("finger print ", "hardware not detected");
                return false;
            } else if (!fingerprintManager.hasEnrolledFingerprints()) {
                Log.e("finger print ", "has not enrolled");
                return false;
            } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                Log.e("finger print ", "permission not granted");
                return false;
            } else if (!keyguardManager.isKeyguardSecure()) {
                Log.e("finger print ", "key is not secured");
                return false;
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        return true;
    }

    @Override
    public void onUnlocked() {
        // Swaps the fingerprint icon for the submit tick, then finishes 300 ms later on the main
        // thread so the tick is seen before the screen closes.
        fingerCheckIcon.setVisibility(View.VISIBLE);
        fingerCheckIcon.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.submit));


        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 300);


    }

    @TargetApi(Build.VERSION_CODES.M)
    protected void createKey() {

        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (Exception e) {
            e.printStackTrace();
        }

        KeyGenerator keyGenerator;

        try {
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new RuntimeException("Failed to get KeyGenerator instance", e);
        }

        try {
            // The Android keystore has no file or password, so it is loaded with null before use.
            keyStore.load(null);
            keyGenerator.init(new

                    KeyGenParameterSpec.Builder("smartLock",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).

                    setBlockModes(KeyProperties.BLOCK_MODE_CBC).

                    setUserAuthenticationRequired(true).

                    setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7).

                    build());

            keyGenerator.generateKey();

        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException
                | CertificateException | IOException exc) {
            throw new RuntimeException(exc);
        }

    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean initCipher() {

        boolean cipherInitialized = false;
        try {
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get Cipher", e);
        }

        try {
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey("smartLock", null);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            cipherInitialized = true;

        } catch (KeyPermanentlyInvalidatedException e) {
            cipherInitialized = false;
        } catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException | InvalidKeyException e) {
            throw new RuntimeException("Failed to init Cipher", e);
        }
        return cipherInitialized;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pattern_unlock);

        settings = Preferences.getInstance(this);
        fingerprintDisabled = AppUtils.isDisableFingerprint(settings);

        patternView = (Lock9View) findViewById(R.id.lock_9_view);
        hintText = (TextView) findViewById(R.id.hint_pattern_text_unlock);
        fingerCheckIcon = (ImageView) findViewById(R.id.finger_check_icon_pattern);

        hintText.setText(R.string.set_pattern);
        hintText.setTextColor(getResources().getColor(R.color.lock_screen_settings));

        // onGestureFinished joins the cell numbers into a digit string, so cells 1,2,3,6 give
        // "1236", and checks it against the saved pattern. A match finishes the screen; a mismatch
        // shows an error and leaves it open for another try.
        patternView.setGestureCallback(new Lock9View.GestureCallback() {
            @Override
            public void onNodeConnected(int[] gesturePassword) {
            }

            @Override
            public void onGestureFinished(int[] gesturePassword) {

                StringBuilder gesture = new StringBuilder();
                for (int digit : gesturePassword) {
                    gesture.append(digit);
                }

                String gesturePattern = gesture.toString();
                Log.e("gesture pattern", "gesture pattern entered");

                // matches treats the saved pattern as a regular expression over the whole input;
                // for a saved string of plain digits this is an exact comparison.
                if (gesturePattern.matches(AppUtils.getPatternLock(settings))) {

                    finish();
                } else {
                    hintText.setText(R.string.wrong_pattern);
                }
            }
        });

        keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);

        // The fingerprint classes used below exist only from API 23; on older devices, or when
        // fingerprint is turned off, only the pattern can unlock the screen.
        if (!fingerprintDisabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fingerCheckIcon.setVisibility(View.VISIBLE);
            fingerCheckIcon.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.fingerprint));


            if (canUseFingerprint()) {
                createKey();
                // If initCipher returns false, the fingerprint icon stays visible but no listening
                // starts, so only the pattern works.
                if (initCipher()) {
                    FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(cipher);
                    // This activity is passed as the listener, so onUnlocked runs when a finger
                    // matches.
                    FingerprintCallback fingerprintCallback = new FingerprintCallback(this, this);
                    fingerprintCallback.authenticate(fingerprintManager, cryptoObject);
                }
            }
        } else {
            Log.e("Fingerprint", "Fingerprint disabled");
        }

    }


}
