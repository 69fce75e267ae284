/*
 * Makes sure a lock type exists. When preferences report none set, it shows a chooser dialog whose
 * radio buttons launch the PIN or pattern setup screen for a result. onActivityResult records the
 * chosen type, in preferences and in the listener service, only when setup returns RESULT_OK. Any
 * other result re-opens the chooser while no type is set. In that state the dialog cannot be
 * dismissed by back or by touching outside. onCreate first writes the first-run defaults, so
 * getLockType has a stored value to read.
 */
package com.gardatix.chocolate.applock.activity.main;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;

import app.lock.data.AppUtils;

import com.gardatix.chocolate.applock.activity.lock.SetupPatternActivity;
import com.gardatix.chocolate.applock.activity.lock.SetupPinActivity;
import com.gardatix.chocolate.applock.services.AppOpenListenerService;
import com.gardatix.chocolate.div.R;

public class AuthBaseActivity extends BaseActivity {
    private AlertDialog.Builder dialogBuilder;
    private AlertDialog lockTypeDialog;
    private RadioButton pinRadioButton;
    private RadioButton patternRadioButton;
    /**
     * These codes identify which setup screen returned. They differ from BaseActivity's 1000, 1002
     * and 1003, so one result can pass through both onActivityResult methods without ambiguity.
     */
    private static int pinRequestCode = 111, patternRequestCode = 122;

    private void showLockTypeDialog() {
        View checkBoxView = this.getLayoutInflater().inflate(R.layout.alert_lock_type, null);
        dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setView(checkBoxView);
        pinRadioButton = (RadioButton) checkBoxView.findViewById(R.id.lock_type_pin);
        patternRadioButton = (RadioButton) checkBoxView.findViewById(R.id.lock_type_pattern);

        pinRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chooser closes before setup starts. If setup does not return RESULT_OK while
                // no type is set, onActivityResult builds and shows a new chooser.
                lockTypeDialog.dismiss();
                Intent i = new Intent(getApplicationContext(), SetupPinActivity.class);
                startActivityForResult(i,pinRequestCode);

            }
        });

        patternRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lockTypeDialog.dismiss();
                Intent i = new Intent(getApplicationContext(), SetupPatternActivity.class);
                startActivityForResult(i,patternRequestCode);

            }
        });

        // Pre-checks the radio button for the stored type; when no type is set, both buttons stay
        // unchecked.
        if( AppUtils.getLockType(prefs).equals("LOCKTYPE_PIN")){
            pinRadioButton.setChecked(true);
        }else if( AppUtils.getLockType(prefs).equals("LOCKTYPE_PATTERN")){
            patternRadioButton.setChecked(true);
        }else {
            pinRadioButton.setChecked(false);
            patternRadioButton.setChecked(false);
        }
        // A chooser still showing from an earlier call is closed before its reference is replaced.
        if( lockTypeDialog != null){
            lockTypeDialog.dismiss();
        }
        lockTypeDialog = dialogBuilder.create();
        // Without a lock type the dialog must not be dismissable
        if( AppUtils.getLockType(prefs).equals("LOCKTYPE_SET_NONE")){
            lockTypeDialog.setCanceledOnTouchOutside(false);
            lockTypeDialog.setCancelable(false);
        }else {
            lockTypeDialog.setCanceledOnTouchOutside(true);
            lockTypeDialog.setCancelable(true);
        }

        if (!lockTypeDialog.isShowing()) {
            lockTypeDialog.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode ,Intent data) {
        // A type is recorded only for RESULT_OK from the matching request code, and the setup
        // screens set RESULT_OK only after two matching entries.
        if (requestCode == pinRequestCode && resultCode == RESULT_OK) {
            //success

            AppUtils.setLockType(prefs, "LOCKTYPE_PIN");
            lockTypeDialog.dismiss();
            AppOpenListenerService.lockType = "LOCKTYPE_PIN";
        }
        else if (requestCode == patternRequestCode && resultCode == RESULT_OK) {
            //success

            AppUtils.setLockType(prefs, "LOCKTYPE_PATTERN");
            lockTypeDialog.dismiss();
            AppOpenListenerService.lockType = "LOCKTYPE_PATTERN";
        }

        else {
            // This branch also catches BaseActivity's permission request codes and canceled
            // setups. In every such case the chooser reappears only while no lock type has been
            // saved.
            if( AppUtils.getLockType(prefs).equals("LOCKTYPE_SET_NONE")){
                showLockTypeDialog();
            }

        }
        // The base class then handles its own permission request codes, so returning from a
        // permission screen can show both the chooser and a permission dialog.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This must run before getLockType, because on first launch it is what stores
        // LOCKTYPE_SET_NONE.
        initDefaultSettings();
        Log.e("AuthBase","auth base activity called");

        if( AppUtils.getLockType(prefs).equals("LOCKTYPE_SET_NONE")){
            showLockTypeDialog();
        }
    }

}
