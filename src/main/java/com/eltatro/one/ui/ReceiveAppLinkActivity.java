/*
 * Receives incoming app links and always finishes itself. It either shows a cannot-open toast or,
 * for a valid link with path /addnetwork, opens the network list with the add-network screen on
 * top and passes the link along.
 */
package com.eltatro.one.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.eltatro.one.R;
import com.eltatro.one.util.TelemetryUtils;
import com.eltatro.one.util.UriUtils;

public class ReceiveAppLinkActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Uri uri = getIntent().getData();
        if (uri == null) {
            // finish only schedules the close, so the toast shown after it still uses this
            // context.
            finish();
            Toast.makeText(this, getString(R.string.toast_cannot_open_link), Toast.LENGTH_SHORT).show();
            return;
        }

        // Logged for every non-null link before validation, including links rejected below.
        TelemetryUtils.logUrlLoadedEvent(this);

        if (UriUtils.isValidAppLinkUri(uri) == false) {
            finish();
            Toast.makeText(this, getString(R.string.toast_cannot_open_link), Toast.LENGTH_SHORT).show();
            return;
        }

        if (uri.getPath().equals("/addnetwork")) {
            // Add Network, so forward it to AddNetworkActivity
            finish();
            Intent networkListIntent = new Intent(this, NetworkListActivity.class);
            networkListIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            Intent addNetworkIntent = new Intent(this, AddNetworkActivity.class);
            addNetworkIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            addNetworkIntent.setData(uri);

            // startActivities builds a back stack with the list beneath the add-network screen, so
            // Back from adding returns to the list; the no-animation flags hide the hand-off.
            startActivities(new Intent[]{networkListIntent, addNetworkIntent});
        } else {
            // Valid links with any other path are rejected the same way as invalid ones.
            finish();
            Toast.makeText(this, getString(R.string.toast_cannot_open_link), Toast.LENGTH_SHORT).show();
        }
    }
}
