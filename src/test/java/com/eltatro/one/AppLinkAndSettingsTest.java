/*
 * Checks the app link entry screen and the settings screen. A valid add-network link starts the
 * network list and then Add Network with the ID and finishes, while a wrong path, an http link or
 * no link toasts and starts nothing. In settings, a planet reaches both the planet store and the
 * preference only when storeFile accepts it.
 */
package com.eltatro.one;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.eltatro.one.service.PlanetStorageService;
import com.eltatro.one.ui.AddNetworkActivity;
import com.eltatro.one.ui.NetworkListActivity;
import com.eltatro.one.ui.ReceiveAppLinkActivity;
import com.eltatro.one.ui.SettingsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AppLinkAndSettingsTest extends AppTest {
    private Activity openLink(String link) {
        // A null link gives an ACTION_VIEW intent with no data at all.
        Intent intent = new Intent(Intent.ACTION_VIEW, link == null ? null : Uri.parse(link));
        intent.setClass(app(), ReceiveAppLinkActivity.class);
        return launch(ReceiveAppLinkActivity.class, intent);
    }

    @Test
    public void addNetworkLinkOpensTheListWithAddNetworkPrefilled() {
        Activity activity = openLink("https://joinzt.com/addnetwork?nwid=8056c2e21c000001");
        assertTrue(activity.isFinishing());
        // The last started comes first: Add Network above the list.
        Intent add = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddNetworkActivity.class.getName(), add.getComponent().getClassName());
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(NetworkListActivity.class.getName(), list.getComponent().getClassName());

        // Launching the recorded intent shows its extra really fills the ID field.
        Activity addNetwork = launch(AddNetworkActivity.class, add);
        assertEquals("8056c2e21c000001", text(addNetwork, R.id.add_network_edit_text));
    }

    @Test
    public void otherLinksToastAndClose() {
        for (String link : new String[]{"https://joinzt.com/other?nwid=8056c2e21c000001",
                "http://joinzt.com/addnetwork?nwid=8056c2e21c000001", null}) {
            // Reset each round so an earlier link's toast cannot pass this round's check.
            ShadowToast.reset();
            Activity activity = openLink(link);
            assertTrue(activity.isFinishing());
            assertEquals("Cannot open link", ShadowToast.getTextOfLatestToast());
            // Null means the rejected link started nothing.
            assertEquals(null, shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void settingsShowBothPreferencesAndStoreAValidPlanet() {
        FragmentActivity activity = (FragmentActivity) launch(SettingsActivity.class, new Intent(app(), SettingsActivity.class));
        String screen = screenText(activity);
        // The screen text is the failure message; the newline after each title keeps a longer
        // title from matching.
        assertTrue(screen, screen.contains("Disable IPv6\n") && screen.contains("Custom planet file (base64)\n"));
        RecyclerView preferences = activity.findViewById(androidx.preference.R.id.recycler_view);

        // Row 0 is the IPv6 switch; the click turns it on and stores true.
        preferences.getChildAt(0).performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("network_disable_ipv6", false));

        // A one-character value is refused, so neither store gets it.
        enterPlanet(activity, preferences, "A");
        assertEquals(null, PlanetStorageService.getPlanetStringInBase64(app()));
        assertEquals(null, PreferenceManager.getDefaultSharedPreferences(app()).getString("planet_base64_text_preference", null));
        enterPlanet(activity, preferences, "AAEC");
        assertEquals("AAEC", PlanetStorageService.getPlanetStringInBase64(app()));
        assertEquals("AAEC", PreferenceManager.getDefaultSharedPreferences(app()).getString("planet_base64_text_preference", null));
    }

    /**
     * Opens row 1's edit dialog, finds its fragment under the preference library's dialog tag,
     * types the value and presses OK, which runs the change listener.
     */
    private void enterPlanet(FragmentActivity activity, RecyclerView preferences, String planet) {
        preferences.getChildAt(1).performClick();
        // The dialog fragment is added by posted work, so the looper runs before the lookup.
        idle();
        DialogFragment dialogFragment = (DialogFragment) activity.getSupportFragmentManager().getFragments().get(0)
                .getParentFragmentManager().findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        AlertDialog dialog = (AlertDialog) dialogFragment.getDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(planet);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }
}
