package com.gardatix.chocolate.applock.activity;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class BlockAppsActivity extends AppCompatActivity {

    public BlockAppsActivity() {

        // The list is created and discarded; the constructor keeps no state.
        new ArrayList<>();

    }

}
