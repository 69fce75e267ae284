/*
 * Robolectric tests that a successful fingerprint scan unlocks the PIN screen and both pattern
 * screens, and that no scan is started when fingerprint is disabled in the preferences. setUp
 * clears static state and installs the devicekeystore provider. It then sets up a device with
 * sensor hardware, one enrolled print, a secure keyguard and the USE_FINGERPRINT permission. Each
 * test builds a lock activity and then calls authenticationSucceeds on the shadow sensor.
 */
package com.gardatix.chocolate.applock;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Looper;

import app.lock.data.AppUtils;

import com.gardatix.chocolate.applock.activity.lock.FingerPatternActivity;
import com.gardatix.chocolate.applock.activity.lock.FingerPinActivity;
import com.gardatix.chocolate.applock.services.AppOpenListenerService;

import devicekeystore.AndroidKeyStoreProvider;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.security.Security;
import java.time.Duration;

/** A fingerprint scan unlocks both lock screens of both versions, unless disabled. */
@RunWith(RobolectricTestRunner.class)
public class FingerprintTest {

    private ShadowFingerprintManager sensor;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        // Security.addProvider makes no change when a provider of that name is already installed,
        // so adding it in every setUp is harmless. It is removed once, by name, after the whole
        // class.
        Security.addProvider(new AndroidKeyStoreProvider());
        Context context = Host.context();
        // The shadow is kept in a field so each test can report a successful scan on the sensor
        // the activity listens to.
        sensor = Shadow.extract(context.getSystemService(Context.FINGERPRINT_SERVICE));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        shadowOf((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
    }

    @AfterClass
    public static void removeKeyStore() {
        Security.removeProvider("AndroidKeyStore");
    }

    @Test
    public void aScanUnlocksThePinScreen() {
        Activity activity = Robolectric.buildActivity(FingerPinActivity.class).setup().get();
        // authenticationSucceeds calls back the pending authenticate request. It throws
        // IllegalStateException when none is pending, which is what the disabled test asserts.
        sensor.authenticationSucceeds();
        Host.idle();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        // A successful unlock also sets the service's screenReset flag.
        assertTrue(AppOpenListenerService.screenReset);
    }

    @Test
    public void aScanUnlocksThePatternScreens() {
        Activity activity = Robolectric.buildActivity(FingerPatternActivity.class).setup().get();
        sensor.authenticationSucceeds();
        Host.idle();
        assertTrue(shadowOf(activity).isTaskMovedToBack());

        Activity other = Robolectric.buildActivity(
                com.gardatix.chocolate.applock.activity.pattern_activities.FingerPatternActivity.class).setup().get();
        sensor.authenticationSucceeds();
        // The other version's screen is checked for finishing rather than moving to the back.
        // Advancing the main looper clock by 300 ms also runs work posted with a delay up to that
        // long.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(other.isFinishing());
    }

    @Test
    public void noScanStartsWhenFingerprintIsDisabled() {
        AppUtils.setDisableFingerprint(Host.prefs(), true);
        Activity activity = Robolectric.buildActivity(FingerPinActivity.class).setup().get();
        assertThrows(IllegalStateException.class, sensor::authenticationSucceeds);
        assertFalse(shadowOf(activity).isTaskMovedToBack());
    }
}
