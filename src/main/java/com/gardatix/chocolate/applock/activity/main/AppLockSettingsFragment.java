/*
 * Settings screen for an app locker: it reads each setting from Preferences through AppUtils and
 * writes each change back to Preferences and to static fields of AppOpenListenerService. On
 * creation, if a PIN or pattern lock type is stored, the matching unlock activity is started over
 * this screen. Picking a lock type starts a setup activity for result through the host activity;
 * the result comes back as an ActivityResultHolder on MainThreadBus, which activityResultReceiver
 * forwards to onActivityResult. There the choice is stored and the chooser dismissed, or the
 * chooser is reopened while no type is set. Both dialogs are rebuilt from new builders on each
 * show.
 */
package com.gardatix.chocolate.applock.activity.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AlertDialog.Builder;
import androidx.fragment.app.Fragment;

import app.lock.data.ActivityResultHolder;
import app.lock.data.AppUtils;
import app.lock.data.MainThreadBus;
import app.lock.data.Preferences;
import com.squareup.otto.Subscribe;

import com.gardatix.chocolate.applock.activity.lock.FingerPatternActivity;
import com.gardatix.chocolate.applock.activity.lock.FingerPinActivity;
import com.gardatix.chocolate.applock.activity.lock.SetupPatternActivity;
import com.gardatix.chocolate.applock.activity.lock.SetupPinActivity;
import com.gardatix.chocolate.applock.services.AppOpenListenerService;
import com.gardatix.chocolate.div.R;

public class AppLockSettingsFragment extends Fragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {
    /**
     * Request codes that tell PIN setup and pattern setup results apart in onActivityResult.
     */
    private static int requestCodePin = 101;
    private static int requestCodePattern = 102;
    private CheckBox allAppsCheck;
    private TextView enableDisableView;
    private TextView feedbackView;
    private TextView lockSettingsView;
    private RadioButton activeOnLockRadio;
    private RadioButton activeOnLockOrExitRadio;
    private Preferences lockPrefs;
    private CheckBox fingerprintCheck;
    private TextView closeView;
    private TextView changePinView;
    private View fingerprintContainer;
    private Builder lockTypeBuilder;
    private AlertDialog lockTypeDialog;
    private RadioButton pinRadio;
    private RadioButton patternRadio;
    private Builder lockSettingsBuilder;
    private AlertDialog lockSettingsDialog;
    boolean allAppsAtOnce;

    /**
     * Static copy of the stored lock type, refreshed each time onCreateView runs.
     */
    public static String lockType;

    /**
     * Passes results posted on MainThreadBus to onActivityResult. It only receives them while
     * registered, between onResume() and onPause().
     */
    private Object activityResultReceiver = new Object() {
        @Subscribe
        public void onActivityResultReceived(ActivityResultHolder resultHolder) {
            int requestCode = resultHolder.getRequestCode();
            int resultCode = resultHolder.getResultCode();
            Intent data = resultHolder.getData();
            onActivityResult(requestCode, resultCode, data);
        }
    };

    /**
     * Starts the pattern unlock screen in a new task; no result is awaited, unlike the setup
     * screens.
     */
    private void launchPatternLock() {
        Intent intent = new Intent(getContext(), FingerPatternActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Builds a new lock type chooser on each call. Its radios start setup screens with the host
     * activity's startActivityForResult, so the result reaches the host activity and gets here
     * only via the bus receiver.
     */
    private void showLockTypeDialog() {

        View view = getActivity().getLayoutInflater()
                .inflate(R.layout.alert_lock_type, null);

        lockTypeBuilder = new Builder(
                getContext());

        lockTypeBuilder.setView(view);
        pinRadio = (RadioButton) view.findViewById(R.id.lock_type_pin);
        patternRadio = (RadioButton) view.findViewById(R.id.lock_type_pattern);

        pinRadio.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SetupPinActivity.class);
                getActivity().startActivityForResult(intent, requestCodePin);
            }
        });

        patternRadio.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SetupPatternActivity.class);
                getActivity().startActivityForResult(intent, requestCodePattern);
            }
        });

        // Preselects the radio for the stored type; any other value, such as LOCKTYPE_SET_NONE,
        // leaves both unchecked.
        if (AppUtils.getLockType(lockPrefs)
                .equals("LOCKTYPE_PIN"))
            pinRadio.setChecked(true);
        else if (AppUtils.getLockType(lockPrefs)
                .equals("LOCKTYPE_PATTERN"))
            patternRadio.setChecked(true);
        else {
            patternRadio.setChecked(false);
            pinRadio.setChecked(false);
        }

        // A chooser still showing from an earlier call is closed before its reference is replaced.
        if (lockTypeDialog != null) {
            lockTypeDialog.dismiss();
        }
        lockTypeDialog = lockTypeBuilder.create();

        // While no lock type is set, back and outside taps cannot close the chooser, so the user
        // has to pick one; once a type exists it can be cancelled.
        if (AppUtils.getLockType(lockPrefs)
                .equals("LOCKTYPE_SET_NONE")) {
            lockTypeDialog.setCanceledOnTouchOutside(false);
            lockTypeDialog.setCancelable(false);
        } else {
            lockTypeDialog.setCanceledOnTouchOutside(true);
            lockTypeDialog.setCancelable(true);
        }

        // A dialog just returned by create() is not yet showing, so show() runs on each call.
        if (!lockTypeDialog.isShowing()) {
            lockTypeDialog.show();
        }

    }

    /**
     * Builds a new lock mode dialog on each call; its two radios and close label are routed to
     * this fragment's onClick.
     */
    private void showLockSettingsDialog() {

        View view = getActivity().getLayoutInflater()
                .inflate(R.layout.lock_settings, null);

        lockSettingsBuilder = new Builder(
                getContext());

        lockSettingsBuilder.setView(view);

        activeOnLockRadio = (RadioButton) view.findViewById(R.id.activeOnlock);
        activeOnLockOrExitRadio = (RadioButton) view
                .findViewById(R.id.activeOnlockOrExit);
        closeView = (TextView) view.findViewById(R.id.app_lock_setting_close);

        activeOnLockRadio.setOnClickListener(this);
        activeOnLockOrExitRadio.setOnClickListener(this);
        closeView.setOnClickListener(this);

        // The stored mode is checked and shown in green, the other in black; if neither value is
        // stored, nothing is checked and default colors stay.
        if (AppUtils.getAppLockSettings(lockPrefs).equals(
                "APP_DEVICE_LOCKED")) {
            activeOnLockRadio.setTextColor(Color.GREEN);
            activeOnLockOrExitRadio.setTextColor(Color.BLACK);
            activeOnLockRadio.setChecked(true);
        } else if (AppUtils.getAppLockSettings(lockPrefs).equals(
                "APP_DEVICE_LOCKED_EXIT")) {
            activeOnLockOrExitRadio.setTextColor(Color.GREEN);
            activeOnLockRadio.setTextColor(Color.BLACK);
            activeOnLockOrExitRadio.setChecked(true);
        }

        lockSettingsDialog = lockSettingsBuilder.create();
        lockSettingsDialog.setCancelable(true);
        lockSettingsDialog.setCanceledOnTouchOutside(true);
        lockSettingsDialog.show();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause().
        MainThreadBus.getInstance().register(activityResultReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
        MainThreadBus.getInstance().unregister(activityResultReceiver);
    }

    /**
     * Listeners are attached before setChecked, so restoring a stored true value fires
     * onCheckedChanged, which writes the same value back and also clears
     * AppOpenListenerService.screenReset.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.layout_settings, container,
                false);

        // This builder is replaced by showLockSettingsDialog before any lock settings dialog is
        // created.
        lockSettingsBuilder = new Builder(
                getContext());
        lockPrefs = Preferences.getInstance(getContext());

        allAppsCheck = (CheckBox) view.findViewById(R.id.all_apps_atonce);
        enableDisableView = (TextView) view.findViewById(R.id.enable_disable);
        feedbackView = (TextView) view.findViewById(R.id.send_feedback);
        lockSettingsView = (TextView) view.findViewById(R.id.lock_settings);
        changePinView = (TextView) view
                .findViewById(R.id.change_pincode_settings);
        fingerprintCheck = (CheckBox) view
                .findViewById(R.id.disable_finger_print);
        fingerprintContainer = view.findViewById(R.id.v__main_4);

        allAppsCheck.setOnCheckedChangeListener(this);
        enableDisableView.setOnClickListener(this);
        feedbackView.setOnClickListener(this);
        lockSettingsView.setOnClickListener(this);
        changePinView.setOnClickListener(this);
        fingerprintCheck.setOnCheckedChangeListener(this);

        allAppsAtOnce = AppUtils.isAllAppsAtOnce(lockPrefs);
        allAppsCheck.setChecked(allAppsAtOnce);
        // May also store fingerprint as disabled when the device cannot use it.
        updateFingerprintVisibility();
        updateEnableText();
        // When a lock type exists, the unlock screen is shown straight away; with
        // LOCKTYPE_SET_NONE nothing is launched here.
        lockType = AppUtils.getLockType(lockPrefs);
        if (lockType.equals("LOCKTYPE_PIN")) {
            launchPinLock();
        } else if (lockType.equals("LOCKTYPE_PATTERN")) {
            launchPatternLock();
        }

        return view;
    }

    /**
     * A successful PIN or pattern setup stores the type, mirrors it into the service, and closes
     * the chooser; lockTypeDialog is set by then, because only the chooser starts those requests.
     * Any other result, such as a cancelled setup, reopens the chooser while no type is stored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == requestCodePin && resultCode == Activity.RESULT_OK) {
            AppUtils.setLockType(lockPrefs, "LOCKTYPE_PIN");
            AppOpenListenerService.lockType = "LOCKTYPE_PIN";
            lockTypeDialog.dismiss();
        } else if (requestCode == requestCodePattern
                && resultCode == Activity.RESULT_OK) {
            AppUtils
                    .setLockType(lockPrefs, "LOCKTYPE_PATTERN");
            AppOpenListenerService.lockType = "LOCKTYPE_PATTERN";
            lockTypeDialog.dismiss();
        } else {
            if (AppUtils.getLockType(lockPrefs)
                    .equals("LOCKTYPE_SET_NONE")) {
                showLockTypeDialog();
            }
        }
    }

    /**
     * Returns true only when a FingerprintManager exists and reports hardware; enrolled
     * fingerprints are not checked. As a side effect it makes the checkbox visible on success.
     */
    public boolean isFingerprintAvailable() {
        FingerprintManager fingerprintManager = (FingerprintManager) getContext()
                .getSystemService(Context.FINGERPRINT_SERVICE);

        if (fingerprintManager != null && fingerprintManager.isHardwareDetected()) {
            fingerprintCheck.setVisibility(View.VISIBLE);
            return true;
        }
        return false;
    }

    public void launchPinLock() {
        Intent intent = new Intent(getContext(), FingerPinActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Flips the stored enabled flag. Disabling stops AppOpenListenerService; enabling starts it
     * unless a service with that name is already running. The label always shows the opposite
     * action.
     */
    public void toggleEnabled() {
        if (AppUtils.isEnableDisable(lockPrefs)) {
            AppUtils.setEnableDisable(lockPrefs, false);
            getContext().stopService(new Intent(getContext(),
                    AppOpenListenerService.class));
            enableDisableView.setText(R.string.setenable);
        } else {
            enableDisableView.setText(R.string.setdisable);
            AppUtils.setEnableDisable(lockPrefs, true);
            if (!AppUtils.isServiceRunning(getContext(), "AppOpenListenerService")
                    && AppUtils.isEnableDisable(lockPrefs)) {
                getContext().startService(new Intent(getContext(), AppOpenListenerService.class));
            }
        }
    }

    public void updateFingerprintVisibility() {
        // The SDK check runs first, so isFingerprintAvailable, which uses FingerprintManager from
        // API 23, is skipped on older devices.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !isFingerprintAvailable()) {
            fingerprintCheck.setVisibility(View.GONE);
            fingerprintContainer.setVisibility(View.GONE);
            // Without usable hardware the fingerprint option is forced off in storage, not just
            // hidden.
            AppUtils.setDisableFingerprint(lockPrefs, true);
        } else {
            fingerprintCheck.setVisibility(View.VISIBLE);
            fingerprintContainer.setVisibility(View.VISIBLE);
            fingerprintCheck
                    .setChecked(AppUtils.isDisableFingerprint(lockPrefs));
        }
    }

    /**
     * Only the all-apps and fingerprint checkboxes are handled; any other id returns early,
     * leaving screenReset unchanged.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int id = buttonView.getId();
        if (id == R.id.all_apps_atonce) {
            AppUtils.setAllAppsAtOnce(lockPrefs, isChecked);
            AppOpenListenerService.allAppsAtOnce = isChecked;
        } else if (id == R.id.disable_finger_print) {
            AppUtils.setDisableFingerprint(lockPrefs,
                    fingerprintCheck.isChecked());
            AppOpenListenerService.disableFingerprint = fingerprintCheck.isChecked();
        } else {
            return;
        }

        AppOpenListenerService.screenReset = false;
    }

    /**
     * Handles clicks from the main layout and from the lock mode dialog, which shares this
     * listener.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.enable_disable:
                toggleEnabled();

                break;

            case R.id.send_feedback:
                AppUtils.sendFeedback(getContext());
                break;

            // Locking on device lock also turns on all-apps-at-once. If the checkbox state
            // changes, setChecked fires onCheckedChanged, which updates the service field; the
            // value is then stored again here.
            case R.id.activeOnlock:

                activeOnLockRadio.setTextColor(Color.GREEN);
                activeOnLockOrExitRadio.setTextColor(Color.BLACK);
                AppUtils.setAppLockSettings(lockPrefs,
                        "APP_DEVICE_LOCKED");
                allAppsCheck.setChecked(true);
                AppUtils.setAllAppsAtOnce(lockPrefs,
                        allAppsCheck.isChecked());

                break;

            // Lock on lock-or-exit turns all-apps-at-once off in the same way.
            case R.id.activeOnlockOrExit:

                activeOnLockOrExitRadio.setTextColor(Color.GREEN);
                activeOnLockRadio.setTextColor(Color.BLACK);
                AppUtils.setAppLockSettings(lockPrefs,
                        "APP_DEVICE_LOCKED_EXIT");
                allAppsCheck.setChecked(false);
                AppUtils.setAllAppsAtOnce(lockPrefs,
                        allAppsCheck.isChecked());
                break;

            case R.id.lock_settings:
                showLockSettingsDialog();

                break;

            case R.id.app_lock_setting_close:

                // The close label exists only inside the lock settings dialog, so
                // lockSettingsDialog has been assigned before this runs.
                lockSettingsDialog.dismiss();

                break;

            case R.id.change_pincode_settings:
                showLockTypeDialog();
                break;

            default:
                break;
        }

    }

    /**
     * The label names the action available: setdisable while the lock is enabled, setenable while
     * it is off.
     */
    public void updateEnableText() {
        if (AppUtils.isEnableDisable(lockPrefs))
            enableDisableView.setText(R.string.setdisable);
        else
            enableDisableView.setText(R.string.setenable);
    }

}
