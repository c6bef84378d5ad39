/*
 * Hosts the network list fragment in the shared single-fragment layout, and installs the splash
 * screen before super.onCreate.
 */
package com.eltatro.one.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.splashscreen.SplashScreen;

import com.eltatro.one.R;

public class NetworkListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SplashScreen.installSplashScreen(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment);

        // On recreation the fragment manager restores the existing fragment, so a new one is added
        // only on first creation; commitNow attaches it synchronously.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragmentContainer, NetworkListFragment.newInstance())
                    .commitNow();
        }
    }
}
