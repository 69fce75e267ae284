/*
 * Lets the user draw an unlock pattern twice and saves it as the pattern lock once both drawings
 * match. Each finished gesture becomes a string of node numbers. The first string is kept in
 * firstPattern, and two flags decide whether the next gesture is a first entry or a confirmation.
 * A match stores the pattern through AppUtils, returns RESULT_OK, updates the listener service's
 * static lock fields and finishes. A mismatch, or a tap on the clear control, returns the flags to
 * the first-entry state.
 */
package com.gardatix.chocolate.applock.activity.lock;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.lock.data.AppUtils;
import app.lock.data.Preferences;

import com.gardatix.chocolate.applock.services.AppOpenListenerService;
import com.gardatix.chocolate.div.R;
import com.takwolf.android.lock9.Lock9View;

public class SetupPatternActivity extends AppCompatActivity {

    TextView hintText;
    TextView clearPatternView;
    Lock9View patternView;
    private Vibrator vibrator;
    String firstPattern;

    Intent launchIntent;
    Preferences prefs;
    /**
     * Exactly one of awaitingFirstEntry and confirmingPattern is true at a time, because every
     * handler that changes them sets both together.
     */
    boolean awaitingFirstEntry = true;
    boolean confirmingPattern = false;
    @Override
    public void onBackPressed()
    {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pattern_lock);
        vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
        prefs = Preferences.getInstance(getApplicationContext());
        clearPatternView = (TextView)findViewById(R.id.clear_pattern);
        patternView = (Lock9View)findViewById(R.id.lock_9_view);
        hintText = (TextView)findViewById(R.id.hint_pattern_text);
        // The clear control starts disabled because nothing has been drawn yet, so there is
        // nothing to reset.
        clearPatternView.setEnabled(false);
        launchIntent = getIntent();

        clearPatternView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                vibrator.vibrate(50);
                // Resetting the flags makes the next gesture overwrite firstPattern instead of
                // being compared with it.
                awaitingFirstEntry = true;
                confirmingPattern = false;
                hintText.setText(R.string.set_pattern);
                clearPatternView.setEnabled(false);
            }
        });

        patternView.setGestureCallback(new Lock9View.GestureCallback() {

            @Override
            public void onNodeConnected(int[] numbers) {

            }

            @Override
            public void onGestureFinished(int[] numbers) {
                // Node numbers are joined without a separator, so nodes 1, 5 and 9 become "159",
                // and the two drawings are compared as these strings.
                String patternString = "";
                for (int token : numbers) {
                    patternString += token;
                }
                Log.e("gesture password", "pattern entered");
                clearPatternView.setEnabled(true);

                if(awaitingFirstEntry){
                    firstPattern = patternString;
                    awaitingFirstEntry = false;
                    confirmingPattern = true;
                    hintText.setText(R.string.re_drawpattern);
                }
                else if(confirmingPattern){
                    if(firstPattern.equals(patternString)){
                        hintText.setText(R.string.pattern_success);
                        AppUtils.setPatternLock(prefs, patternString);
                        // The caller checks for RESULT_OK before recording the lock type.
                        setResult(RESULT_OK,launchIntent);
                        Log.e("pattern match ","pattern match success");
                        // The service class's static fields are updated here, and the lock type is
                        // also recorded in preferences by the caller once RESULT_OK arrives.
                        AppOpenListenerService.screenReset = false;
                        AppOpenListenerService.lockType = "LOCKTYPE_PATTERN";
                        finish();
                    }else{
                        hintText.setText(R.string.pattern_fail);
                        awaitingFirstEntry = true;
                        confirmingPattern = false;
                        clearPatternView.setEnabled(false);
                        // On a mismatch the activity stays open for a fresh first entry. If the
                        // user then leaves with back, the caller receives this canceled result.
                        setResult(RESULT_CANCELED,launchIntent);
                        Log.e("pattern match ","pattern match fail");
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
