/*
 * Hosts the settings fragment in the shared single-fragment layout.
 */
package com.eltatro.one.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.eltatro.one.R;

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);
        // Adds the fragment only on first creation, because after recreation the fragment manager
        // restores it; commitNow attaches it before onCreate returns.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragmentContainer, SettingsFragment.newInstance())
                    .commitNow();
        }
    }

}
