/*
 * Robolectric test that seeds two networks, starts the app through its launcher intent and checks
 * the list screen's text. It then clicks the second row, that row's switch twice and two menu
 * items. Each click is checked against the intent Robolectric recorded for it. The shadow's
 * getNext… calls take recorded intents off in order, so each assertion consumes exactly one.
 */
package com.eltatro.one;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.eltatro.one.service.EltaTroOneService;
import com.eltatro.one.ui.AddNetworkActivity;
import com.eltatro.one.ui.NetworkDetailsActivity;
import com.eltatro.one.ui.SettingsActivity;

import org.junit.Test;

public class NetworkListActivityTest extends AppTest {
    @Test
    public void startShowsAddedNetworksOpensTheirDetailsAndStartsTheirService() throws Exception {
        addNetwork("8056c2e21c000001");
        addNetwork("ABCDEF0123456789");

        // The launcher is resolved from the package manager, so the test follows whichever
        // activity the manifest marks as launcher rather than naming a class.
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        @SuppressWarnings("unchecked")
        Class<Activity> launcherClass = (Class<Activity>) Class.forName(launcher.getComponent().getClassName());
        Activity activity = launch(launcherClass, launcher);
        String screen = screenText(activity);
        System.out.println("=== What the screen shows ===\n" + screen);
        // The second ID was added upper-case but must be shown lower-case, and each ID must be
        // followed by "unknown", in the order they were added.
        assertTrue(screen, screen.contains("8056c2e21c000001\nunknown\nabcdef0123456789\nunknown"));

        ListView list = activity.findViewById(R.id.joined_networks_list);
        // Child 1 is the second visible row, which by the order checked above is the
        // abcdef0123456789 network.
        View row = list.getChildAt(1);
        row.performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(NetworkDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The literal has its top bit set, so it is a negative long; the default 0 makes a missing
        // extra fail.
        assertEquals(0xabcdef0123456789L, details.getLongExtra("com.eltatro.one.network-id", 0));

        View networkSwitch = row.findViewById(R.id.network_start_network_switch);
        // The first click starts the service for this row's network, and the second click (below)
        // stops it.
        networkSwitch.performClick();
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(EltaTroOneService.class.getName(), started.getComponent().getClassName());
        assertEquals(0xabcdef0123456789L, started.getLongExtra("com.eltatro.one.network-id", 0));
        networkSwitch.performClick();
        assertEquals(EltaTroOneService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());

        shadowOf(activity).clickMenuItem(R.id.menu_item_add_network);
        assertEquals(AddNetworkActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.menu_item_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
