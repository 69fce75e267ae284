/*
 * Lock screen that unlocks with a drawn pattern or, on API 23 and up, with a fingerprint. onCreate
 * loads preferences, binds the views and installs a gesture callback that compares the entered
 * node sequence with the stored pattern. onResume checks that fingerprint can be used and
 * generates an AES key under the alias smartLock in the Android keystore. It then wraps an
 * initialized cipher in a CryptoObject and starts FingerprintCallback with this activity as its
 * listener. Both success paths set AppOpenListenerService.screenReset and call resetAndMinimize,
 * which fades the content and sends the task to the back without finishing the activity.
 */
package com.gardatix.chocolate.applock.activity.lock;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

import app.lock.LockListener;
import app.lock.data.AppUtils;
import app.lock.data.FingerprintCallback;
import app.lock.data.Preferences;

import com.gardatix.chocolate.applock.services.AppOpenListenerService;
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

public class FingerPatternActivity extends AppCompatActivity implements LockListener{

    Lock9View patternView;
    ImageView fingerIcon;
    TextView hintText;
    Preferences settings;
    FingerprintManager fingerprintManager;
    /**
     * Assigned only by createKey and then read by initCipher, so createKey has to run first.
     */
    private KeyStore keyStore;
    private Cipher cipher;
    /**
     * Read once in onCreate, so a preference change takes effect only when the activity is
     * recreated.
     */
    private boolean fingerprintDisabled;


    /**
     * Returns false at the first missing requirement, checked in this order: sensor hardware, at
     * least one enrolled fingerprint, the USE_FINGERPRINT permission, and a secure keyguard (a
     * PIN, pattern or password is set).
     */
    private boolean isFingerprintAvailable() {
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        FingerprintManager manager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
        try {
            if (!manager.isHardwareDetected()) {
                Log.e("finger print ", "hardware not detected");
                // Device doesn't support fingerprint authentication
                return false;
            } else if (!manager.hasEnrolledFingerprints()) {
                Log.e("finger print ", "has not enrolled");
                // User hasn't enrolled any fingerprints to authenticate with
                return false;
            } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                Log.e("finger print ", "permission not granted");
                // Fingerprint permission not granted
                return false;
            } else if (!keyguardManager.isKeyguardSecure()) {
                Log.e("finger print ", "key is not secured");
                return false;
            }
        }catch (SecurityException e){
            e.printStackTrace();
            return true;
        }
        return true;
    }

    /**
     * Resets the hint first, so a later display starts from the set-pattern prompt and not from
     * the wrong-pattern text. moveTaskToBack(true) moves the whole task behind others and leaves
     * this activity alive for reuse.
     */
    private void resetAndMinimize() {
        if(hintText != null) hintText.setText(R.string.set_pattern);
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_out);
        findViewById(android.R.id.content).startAnimation(animation);
        moveTaskToBack(true);
    }

    /**
     * LockListener callback; onResume passes this activity to FingerprintCallback as its listener.
     * It shows the submit drawable in place of the fingerprint icon and then leaves the same way a
     * correct pattern does.
     */
    @Override
    public void onUnlocked() {
        fingerIcon.setVisibility(View.VISIBLE);
        Drawable drawable = AppCompatResources.getDrawable(this,R.drawable.submit);
        fingerIcon.setImageDrawable(drawable);
        AppOpenListenerService.screenReset = true;
        resetAndMinimize();
    }

    /**
     * Builds an AES/CBC/PKCS7 cipher that matches the key spec in createKey and initializes it for
     * encryption with the smartLock key. Returns false only when the key is permanently
     * invalidated, and then no fingerprint scan starts on this resume. Every other failure becomes
     * a RuntimeException.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public boolean initCipher() {
        try {
            cipher = Cipher.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES + "/"
                            + KeyProperties.BLOCK_MODE_CBC + "/"
                            + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException |
                NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get Cipher", e);
        }
        try {
            // load(null) initializes the AndroidKeyStore, which has no file or password to read.
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey("smartLock", null);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (KeyPermanentlyInvalidatedException e) {
            return false;
        } catch (KeyStoreException | CertificateException
                | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException | InvalidKeyException e) {
            throw new RuntimeException("Failed to init Cipher", e);
        }
    }

    /**
     * Opens the home screen rather than going back to whatever lies beneath, then lets the default
     * handling finish this activity.
     */
    @Override
     public void onBackPressed() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pattern_unlock);
        settings = Preferences.getInstance(this);
        fingerprintDisabled = AppUtils.isDisableFingerprint(settings);
        patternView = (Lock9View) findViewById(R.id.lock_9_view);
        hintText = (TextView) findViewById(R.id.hint_pattern_text_unlock);
        fingerIcon = (ImageView) findViewById(R.id.finger_check_icon_pattern);

        hintText.setText(R.string.set_pattern);
        hintText.setTextColor(getResources().getColor(R.color.lock_screen_settings));

        patternView.setGestureCallback(new Lock9View.GestureCallback() {
            public void onNodeConnected(int[] hitIndex) {
            }

            // The hit node numbers are concatenated in order, so {1, 5, 9, 6} becomes "1596".
            public void onGestureFinished(int[] gesturePassword) {
                StringBuilder builder = new StringBuilder();
                for (int value : gesturePassword) {
                    builder.append(value);
                }

                String typedpattern = builder.toString();
                Log.e("gesture pattern", "gesture pattern entered");
                // A mismatch only changes the hint, and the view stays ready for another gesture.
                if (typedpattern.matches(AppUtils.getPatternLock(settings))) {
                    AppOpenListenerService.screenReset = true;
                    resetAndMinimize();
                } else {
                    hintText.setText(R.string.wrong_pattern);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        Log.e("FingerPatternActivity","OnResume");
        // The manager is fetched only on API 23 and up, where FingerprintManager exists. The
        // branch below checks the same level, so it never runs with this field still unset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fingerprintManager =
                    (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
        }

        // The fingerprint icon is shown whenever fingerprint is not disabled, even if
        // isFingerprintAvailable then fails and no scan starts.
        if (!fingerprintDisabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fingerIcon.setVisibility(View.VISIBLE);
            Drawable myDrawable = AppCompatResources.getDrawable(this, R.drawable.fingerprint);
            fingerIcon.setImageDrawable(myDrawable);
            if (isFingerprintAvailable()) {
                // A key is generated under the alias on every resume. createKey has to come before
                // initCipher because it assigns keyStore.
                createKey();
                if (initCipher()) {
                    // The key was created with user authentication required, so the keystore
                    // allows this cipher to be used only after a successful scan through the
                    // CryptoObject.
                    FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(cipher);
                    FingerprintCallback fingerprintCallback = new FingerprintCallback(this, this);
                    fingerprintCallback.authenticate(fingerprintManager, cryptoObject);
                }
            }
        } else {
            Log.e("Fingerprint", "Fingerprint disabled");
        }
        super.onResume();
    }

    /**
     * Generates an AES key under the alias smartLock for encryption and decryption. Its CBC block
     * mode and PKCS7 padding must match the transformation in initCipher, or cipher.init rejects
     * the key.
     */
    @TargetApi(Build.VERSION_CODES.M)
    protected void createKey() {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
        }catch (Exception e){
            e.printStackTrace();
        }

        KeyGenerator keyGenerator;
        try {
            keyGenerator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES,
                    "AndroidKeyStore");
        } catch (NoSuchAlgorithmException |
                NoSuchProviderException e) {
            throw new RuntimeException(
                    "Failed to get KeyGenerator instance", e);
        }

        try {
            keyStore.load(null);
            keyGenerator.init(new
                    KeyGenParameterSpec.Builder("smartLock",
                    KeyProperties.PURPOSE_ENCRYPT |
                            KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(
                            KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());
            keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException |
                InvalidAlgorithmParameterException
                | CertificateException | IOException e) {
            throw new RuntimeException(e);
        }
    }
}
