/*
 * Collects a four-digit PIN from an on-screen keypad, asks for it again and stores it as the PIN
 * lock when both entries agree. Every digit tap appends to the text field's current content, and
 * the check runs only when that text is exactly four characters long. The first four-digit entry
 * is kept in firstPin and the field is cleared for the confirmation. A matching confirmation saves
 * the PIN through AppUtils, returns RESULT_OK with the launching intent, updates the listener
 * service's static lock fields and finishes. A mismatch returns the flags to the first-entry
 * state.
 */
package com.gardatix.chocolate.applock.activity.lock;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.lock.data.AppUtils;
import app.lock.data.Preferences;

import com.gardatix.chocolate.applock.services.AppOpenListenerService;
import com.gardatix.chocolate.div.R;

public class SetupPinActivity extends AppCompatActivity {
    Button digitButton0, digitButton1, digitButton2, digitButton3, digitButton4, digitButton5, digitButton6, digitButton7, digitButton8, digitButton9;
    ImageButton backButton;
    EditText pinInput;
    String enteredPin,firstPin;
    TextView statusText;
    /**
     * The two flags are always changed together: awaitingFirstEntry true means the next four
     * digits become firstPin, and confirmingEntry true means they are compared with it.
     */
    boolean awaitingFirstEntry = true;
    boolean confirmingEntry = false;
    public Preferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_lock);
        enteredPin = "";
        RelativeLayout rLayout = (RelativeLayout) findViewById(R.id.pin_activity_relativelayout);
        ImageButton okButton;

        ImageView fingerImg;
        prefs = Preferences.getInstance(this);

        okButton = (ImageButton) findViewById(R.id.but_success);
        backButton = (ImageButton) findViewById(R.id.popup_back);
        pinInput = (EditText) findViewById(R.id.popup_edit_text);
        statusText = (TextView) findViewById(R.id.status_info);
        fingerImg = (ImageView) findViewById(R.id.finger_check_icon);
        statusText.setText(R.string.set_pin);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Backspace removes the last character. A text of one character or none is simply
                // emptied, so substring is never called on an empty string.
                String currentText = pinInput.getText().toString();
                if (currentText.length() > 1) {
                    pinInput.setText(currentText.substring(0, currentText.length() - 1));
                } else {
                    pinInput.setText("");
                }
            }
        });



        digitButton0 = (Button) findViewById(R.id.but_0);
        digitButton1 = (Button) findViewById(R.id.but_1);
        digitButton2 = (Button) findViewById(R.id.but_2);
        digitButton3 = (Button) findViewById(R.id.but_3);
        digitButton4 = (Button) findViewById(R.id.but_4);
        digitButton5 = (Button) findViewById(R.id.but_5);
        digitButton6 = (Button) findViewById(R.id.but_6);
        digitButton7 = (Button) findViewById(R.id.but_7);
        digitButton8 = (Button) findViewById(R.id.but_8);
        digitButton9 = (Button) findViewById(R.id.but_9);

        digitButton0.setOnClickListener(digitClickListener);
        digitButton1.setOnClickListener(digitClickListener);
        digitButton2.setOnClickListener(digitClickListener);
        digitButton3.setOnClickListener(digitClickListener);
        digitButton4.setOnClickListener(digitClickListener);
        digitButton5.setOnClickListener(digitClickListener);
        digitButton6.setOnClickListener(digitClickListener);
        digitButton7.setOnClickListener(digitClickListener);
        digitButton8.setOnClickListener(digitClickListener);
        digitButton9.setOnClickListener(digitClickListener);



    }

    View.OnClickListener digitClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The field's text is re-read on every tap, so a backspace is taken into account
            // before the new digit is added. For example, "12", then backspace, then 7 gives "17".
            enteredPin = pinInput.getText().toString();
            Button digit = (Button) v;
            enteredPin += digit.getText().toString();
            Log.e("user entered", "user entered a digit");
            pinInput.setText(enteredPin);
            // Every branch below clears the field or finishes, so keypad input starts again from
            // zero digits after each four-digit entry.
            if (enteredPin.length() == 4) {
                statusText.setVisibility(View.VISIBLE);
                if (awaitingFirstEntry) {
                    firstPin = enteredPin;
                    awaitingFirstEntry = false;
                    confirmingEntry = true;
                    statusText.setText(R.string.re_set_pin);
                    pinInput.setText("");
                } else if (confirmingEntry) {

                    // Both strings consist only of keypad digits, which have no special meaning in
                    // a pattern, so matches succeeds only when the two PINs are identical.
                    if (firstPin.matches(enteredPin)) {
                        AppUtils.setLockPin(prefs, firstPin);
                        pinInput.setText("");
                        // The launching intent goes back with RESULT_OK, and AuthBaseActivity's
                        // onActivityResult checks for that before recording the PIN lock type.
                        Intent pinIntent = getIntent();
                        setResult(RESULT_OK,pinIntent);
                        AppOpenListenerService.screenReset = false;
                        AppOpenListenerService.lockType = "LOCKTYPE_PIN";
                        finish();

                    } else {
                        awaitingFirstEntry = true;
                        confirmingEntry = false;
                        pinInput.setText("");
                        // The set-PIN prompt is replaced at once by the error text, so the user
                        // sees the error while the flags already expect a new first entry.
                        statusText.setText(R.string.set_pin);
                        pinInput.setText("");
						statusText.setText(R.string.pin_error);
                    }
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
