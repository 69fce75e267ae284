/*
 * Empty AppCompatActivity with no layout, no state and an empty no-argument constructor.
 */
package com.gardatix.chocolate.applock.activity;

import androidx.appcompat.app.AppCompatActivity;

public class BlockAppsActivity extends AppCompatActivity {

    public BlockAppsActivity() {

    }

}
