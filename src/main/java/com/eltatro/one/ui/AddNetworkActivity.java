/*
 * Hosts the add-network screen. It passes the launching intent's data URI, which may be null, to
 * AddNetworkFragment, and adds that fragment only on first creation, because a recreated activity
 * gets its fragment back from the fragment manager.
 */
package com.eltatro.one.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.eltatro.one.R;

public class AddNetworkActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri data = intent.getData();
        setContentView(R.layout.activity_fragment);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragmentContainer, AddNetworkFragment.newInstance(data))
                    .commitNow();
        }
    }
}
