/*
 * Records a new unlock pattern by asking for it twice and saving it only when both drawings give
 * the same digit string. The firstEntry and confirming flags track which drawing is expected; the
 * clear button and a mismatch both reset them to the first step. On a match the pattern is stored
 * and the activity finishes with RESULT_OK. A mismatch sets RESULT_CANCELED but keeps the screen
 * open for another try.
 */
package com.gardatix.chocolate.applock.activity.pattern_activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.lock.data.AppUtils;
import app.lock.data.Preferences;

import com.gardatix.chocolate.div.R;
import com.takwolf.android.lock9.Lock9View;

public class InitiatePattern extends AppCompatActivity {
    Preferences settings;
    /**
     * The two flags always change together, so exactly one of them is true: firstEntry before a
     * first drawing exists, confirming after it.
     */
    boolean firstEntry = true;
    boolean confirming = false;
    String firstPattern;
    private Vibrator vibrator;
    Intent intent;

    TextView clearButton;
    Lock9View patternView;
    TextView hintText;

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pattern_initiate);

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        settings = Preferences.getInstance(getApplicationContext());

        clearButton = (TextView) findViewById(R.id.clear_pattern);
        patternView = (Lock9View) findViewById(R.id.lock_9_view);
        hintText = (TextView) findViewById(R.id.hint_pattern_text);

        // Disabled until a gesture is drawn, since before that there is nothing to clear.
        clearButton.setEnabled(false);
        intent = getIntent();


        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Gives 50 ms of haptic feedback, then returns to asking for the first drawing;
                // the old firstPattern stays in place until the next gesture overwrites it.
                vibrator.vibrate(50);

                firstEntry = true;
                confirming = false;

                hintText.setText(R.string.set_pattern);
                clearButton.setEnabled(false);
            }
        });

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
                Log.e("gesture password", "pattern entered");
                clearButton.setEnabled(true);
                if (firstEntry) {

                    firstPattern = gesturePattern;
                    firstEntry = false;
                    confirming = true;

                    hintText.setText(R.string.re_drawpattern);
                } else if (confirming) {
                    // Compares digit strings, so drawing 1,2,5 twice matches, while 1,2,5 followed
                    // by 5,2,1 does not.
                    if (firstPattern.equals(gesturePattern)) {

                        hintText.setText(R.string.pattern_success);
                        AppUtils.setPatternLock(settings, gesturePattern);
                        setResult(Activity.RESULT_OK, intent);
                        Log.e("pattern match ", "pattern match success");
                        finish();


                    } else {
                        hintText.setText(R.string.pattern_fail);
                        firstEntry = true;
                        confirming = false;
                        clearButton.setEnabled(false);
                        // If the user backs out after a mismatch, the caller receives
                        // RESULT_CANCELED.
                        setResult(Activity.RESULT_CANCELED, intent);
                        Log.e("pattern match ", "pattern match fail");
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        finish();
    }
}
