/*
 * Shows details for one network. It reads the network's ID from an intent extra, puts the ID in
 * the screen title and, on first creation only, adds NetworkDetailsFragment for it.
 */
package com.eltatro.one.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.eltatro.one.R;
import com.eltatro.one.service.EltaTroOneService;
import com.eltatro.sdk.util.StringUtils;

public class NetworkDetailsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        // A missing extra yields 0, which is still put in the title and passed on.
        long nwid = i.getLongExtra(EltaTroOneService.NETWORK_ID_EXTRA, 0);
        setTitle(getString(R.string.network_details_activity_label, StringUtils.networkIdToString(nwid)));
        setContentView(R.layout.activity_fragment);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragmentContainer, NetworkDetailsFragment.newInstance(nwid))
                    .commitNow();
        }
    }
}
