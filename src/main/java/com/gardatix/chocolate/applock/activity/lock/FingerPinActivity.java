/*
 * Lock screen that unlocks with a four-digit PIN typed on on-screen buttons or, on API 23 and up,
 * with a fingerprint. Every digit button runs digitListener, which appends the digit to the
 * display field and compares the entry with the stored PIN once it has four digits. The back
 * button deletes the last digit. onResume checks fingerprint readiness, generates a keystore key
 * under the alias androidHive, initializes a cipher and starts FingerprintCallback with this
 * activity as its listener. A correct PIN and onUnlocked both set
 * AppOpenListenerService.screenReset and call resetAndMinimize, which clears the field and sends
 * the task to the back.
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
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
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

public class FingerPinActivity extends AppCompatActivity implements LockListener, OnClickListener {
    EditText pinField;
    TextView statusText;
    Button digit0Button;
    Button digit1Button;
    Button digit2Button;
    Button digit3Button;
    Button digit4Button;
    Button digit5Button;
    Button digit6Button;
    Button digit7Button;
    Button digit8Button;
    Button digit9Button;
    ImageButton backButton;
    Preferences settings;
    /**
     * Replaced by the value read from settings on every digit press before any comparison, so the
     * comparison never uses this literal.
     */
    String correctPin = "1234";
    /**
     * Rebuilt on each press as the current field text plus the pressed digit.
     */
    String enteredPin;

    ImageView fingerIcon;
    private KeyStore keyStore;
    private Cipher cipher;
    FingerprintManager fingerprintManager;
    private boolean fingerprintDisabled;
    /**
     * One listener shared by all ten digit buttons; the digit comes from the pressed button's
     * label. The stored PIN is read again on every press, so a changed PIN applies without
     * recreating the activity.
     */
    public OnClickListener digitListener = new OnClickListener() {
        public void onClick(View v) {
            enteredPin = pinField.getText().toString();
            enteredPin += ((Button) v).getText().toString();
            correctPin = AppUtils.getLockPin(settings);
            Log.e("user entered", "user entered a digit");
            pinField.setText(enteredPin);
            Log.e("user saved pin", "pin length " + enteredPin.length());
            // For example, the field shows 123 and pressing 4 gives 1234, which reaches this
            // check. Because the check is exact length and equals, a stored PIN of any other
            // length never matches here.
            if (enteredPin.length() == 4) {
                if (enteredPin.equals(correctPin)) {
                    statusText.setText(R.string.pin_correct);
                    Log.e("PinView", "Correct PIN");
                    AppOpenListenerService.screenReset = true;
                    resetAndMinimize();
                } else {
                    statusText.setText(R.string.wrong_pin);
                    Log.e("PinView", "Wrong PIN");
                }
                // Also runs after resetAndMinimize on success, so a wrong PIN restarts from an
                // empty field and a right one leaves it empty.
                pinField.setText("");
            }
        }
    };

    /**
     * Returns false at the first missing requirement, in this order: hardware, enrolled
     * fingerprints, the USE_FINGERPRINT permission, and a secure keyguard.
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
     * Clears the field and restores the enter-PIN prompt before moving the task back, so the next
     * display starts blank. The null checks allow a call before the views are bound.
     */
    private void resetAndMinimize() {
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_out);
        findViewById(android.R.id.content).startAnimation(animation);
        if (pinField != null) pinField.setText("");
        if (statusText != null) statusText.setText(R.string.enter_pincode);
        moveTaskToBack(true);
    }

    /**
     * Empty. backButton is first registered with this listener and later given its own listener in
     * onCreate, so no click reaches this method.
     */
    @Override
    public void onClick(View view) {
    }

    /**
     * LockListener callback from the FingerprintCallback started in onResume. It swaps the icon to
     * submit and leaves the same way a correct PIN does. It relies on onResume having already made
     * the icon visible.
     */
    @Override
    public void onUnlocked() {
        Drawable drawable = AppCompatResources.getDrawable(this,R.drawable.submit);
        fingerIcon.setImageDrawable(drawable);
        AppOpenListenerService.screenReset = true;
        resetAndMinimize();
        Log.e("Fingerprint activity","Finger print activity");
    }

    /**
     * Must read the same alias, androidHive, that createKey generates. Returns false only for a
     * permanently invalidated key and throws RuntimeException for every other failure.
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
            SecretKey key = (SecretKey) keyStore.getKey("androidHive", null);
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
        // startTime, layoutTime and endTime only feed the two timing logs: the layout inflation
        // time and the total onCreate time, both in milliseconds.
        long startTime = System.currentTimeMillis();
        setContentView(R.layout.activity_pin_lock);
        long layoutTime = System.currentTimeMillis();
        Log.i("Time", "Finger pin 1st time " + (layoutTime - startTime));
        settings = Preferences.getInstance(this);
        // Read once here, so a preference change applies only when the activity is recreated.
        fingerprintDisabled = AppUtils.isDisableFingerprint(settings);
        Log.e("Fingerprint activity", "finger OnCreate called with package name"+getComponentName().getPackageName());
        backButton = (ImageButton) findViewById(R.id.popup_back);
        pinField = (EditText) findViewById(R.id.popup_edit_text);
        statusText = (TextView) findViewById(R.id.status_info);
        fingerIcon = (ImageView) findViewById(R.id.finger_check_icon);
        // Overridden by the second setOnClickListener on backButton below, because a view keeps a
        // single click listener.
        backButton.setOnClickListener(this);
        statusText.setText(R.string.enter_pincode);
        digit0Button = (Button) findViewById(R.id.but_0);
        digit1Button = (Button) findViewById(R.id.but_1);
        digit2Button = (Button) findViewById(R.id.but_2);
        digit3Button = (Button) findViewById(R.id.but_3);
        digit4Button = (Button) findViewById(R.id.but_4);
        digit5Button = (Button) findViewById(R.id.but_5);
        digit6Button = (Button) findViewById(R.id.but_6);
        digit7Button = (Button) findViewById(R.id.but_7);
        digit8Button = (Button) findViewById(R.id.but_8);
        digit9Button = (Button) findViewById(R.id.but_9);
        digit0Button.setOnClickListener(digitListener);
        digit1Button.setOnClickListener(digitListener);
        digit2Button.setOnClickListener(digitListener);
        digit3Button.setOnClickListener(digitListener);
        digit4Button.setOnClickListener(digitListener);
        digit5Button.setOnClickListener(digitListener);
        digit6Button.setOnClickListener(digitListener);
        digit7Button.setOnClickListener(digitListener);
        digit8Button.setOnClickListener(digitListener);
        digit9Button.setOnClickListener(digitListener);
        // Deletes the last character, so 123 becomes 12. A field of one character, or an empty
        // field, becomes empty.
        backButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                String currentPinString = pinField.getText().toString();
                if (currentPinString.length() > 1) {
                    pinField.setText(currentPinString.substring(0, currentPinString.length() - 1));
                } else {
                    pinField.setText("");
                }
            }
        });
        long endTime = System.currentTimeMillis();
        Log.i("Time", "Finger pin 2nd time " + (endTime - startTime));

    }

    @Override
    protected void onResume() {
        Log.e("FingerPatternActivity","OnResume");
        // Fetched only on API 23 and up; the branch below checks the same level before using it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fingerprintManager =
                    (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
        }
        // The icon is shown whenever fingerprint is not disabled, even if the availability check
        // then fails and no scan starts.
        if (!fingerprintDisabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fingerIcon.setVisibility(View.VISIBLE);
            Drawable myDrawable = AppCompatResources.getDrawable(this, R.drawable.fingerprint);
            fingerIcon.setImageDrawable(myDrawable);
            if (isFingerprintAvailable()) {
                // A new key is generated on every resume, and this call also assigns the keyStore
                // that initCipher loads.
                createKey();
                if (initCipher()) {
                    // The key requires user authentication, so the keystore allows this cipher to
                    // be used only after a successful scan.
                    FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(cipher);
                    FingerprintCallback fingerprintCallback = new FingerprintCallback(this, this);
                    fingerprintCallback.authenticate(fingerprintManager, cryptoObject);
                }
            }
        }else{
            Log.e("Fingerprint", "Fingerprint disabled");
        }
        super.onResume();
    }

    /**
     * Generates an AES key under androidHive for encryption and decryption. Its CBC block mode and
     * PKCS7 padding must match initCipher's transformation, or cipher.init rejects the key.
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
                    KeyGenParameterSpec.Builder("androidHive",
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
