/*
 * Drives the Add Network screen through the AppTest helpers and checks what reaches the database:
 * a valid ID is stored and closes the screen, each bad field shows its own error and stores
 * nothing, and a launch link or scanned code prefills the ID. A scanned link carrying a planet
 * asks first; accepting stores it and empties all three network tables, declining stores nothing.
 */
package com.eltatro.one;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.eltatro.one.model.DNSMode;
import com.eltatro.one.model.DnsServer;
import com.eltatro.one.model.Network;
import com.eltatro.one.model.NetworkConfig;
import com.eltatro.one.service.PlanetStorageService;
import com.eltatro.one.ui.AddNetworkActivity;
import com.eltatro.one.ui.CaptureActivity;
import com.google.zxing.client.android.Intents;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AddNetworkTest extends AppTest {
    @Test
    public void addStoresNetworkConfigAndCustomServersAndCloses() {
        // The two servers fill the first IPv4 and then the first IPv6 custom field, and come back
        // in that order.
        Activity activity = addNetwork("8056c2e21c000001", "10.0.0.53", "fd00::53");
        assertTrue(activity.isFinishing());

        List<Network> networks = db().getNetworkDao().loadAll();
        assertEquals(1, networks.size());
        // Read as unsigned hex, so the long's top bit is set.
        assertEquals(0x8056c2e21c000001L, networks.get(0).getNetworkId());
        // Drops the session's cached objects so the reload below comes from the stored rows.
        db().clear();
        NetworkConfig config = db().getNetworkDao().loadAll().get(0).getNetworkConfig();
        assertEquals(DNSMode.CUSTOM_DNS.toInt(), config.getDnsMode());
        List<DnsServer> servers = config.getDnsServers();
        assertEquals(2, servers.size());
        assertEquals("10.0.0.53", servers.get(0).getNameserver());
        assertEquals("fd00::53", servers.get(1).getNameserver());
    }

    @Test
    public void eachBadFieldShowsItsErrorAndStoresNothing() {
        // Stored first so the second case hits the duplicate check.
        addNetwork("8056c2e21c000001");
        // Each row gives ID, IPv4 server, IPv6 server and expected error, with null meaning no
        // custom servers; the rows fail in turn on a 15-digit ID, an existing ID, an octet over
        // 255 and a second double colon.
        String[][] cases = {
                {"8056c2e21c00001", null, null, "A network ID is 16 hex digits"},
                {"8056c2e21c000001", null, null, "This network is already present"},
                {"8056c2e21c000002", "10.0.0.256", "", "Not an IPv4 address"},
                {"8056c2e21c000002", "10.0.0.53", "fd00::53::1", "Not an IPv6 address"},
        };
        // The field that must carry each case's error, by index; both ID errors sit on the ID
        // field.
        int[] errorFields = {R.id.add_network_edit_text, R.id.add_network_edit_text, R.id.custom_dns_ipv4_1, R.id.custom_dns_ipv6_1};
        for (int i = 0; i < cases.length; i++) {
            String[] c = cases[i];
            Activity activity = c[1] == null ? addNetwork(c[0]) : addNetwork(c[0], c[1], c[2]);
            // getError returns a CharSequence; String.valueOf makes it comparable with the
            // expected text, and no error becomes the text null.
            assertEquals(c[3], String.valueOf(((TextView) activity.findViewById(errorFields[i])).getError()));
            assertFalse(activity.isFinishing());
        }
        assertEquals(1, db().getNetworkDao().count());
        assertEquals(1, db().getNetworkConfigDao().count());
        assertEquals(0, db().getDnsServerDao().count());
    }

    @Test
    public void launchUriPrefillsTheId() {
        Intent intent = new Intent(app(), AddNetworkActivity.class)
                .setData(Uri.parse("https://joinzt.com/addnetwork?nwid=8056c2e21c000001"));
        Activity activity = launch(AddNetworkActivity.class, intent);
        assertEquals("8056c2e21c000001", text(activity, R.id.add_network_edit_text));
    }

    /**
     * Opens a fresh screen, presses scan, checks the scanner is CaptureActivity, and returns
     * contents as that request's OK result.
     */
    private Activity scan(String contents) {
        Activity activity = launch(AddNetworkActivity.class, new Intent(app(), AddNetworkActivity.class));
        click(activity, R.id.button_scan_network);
        ShadowActivity.IntentForResult scanner = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scanner.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, contents));
        idle();
        return activity;
    }

    @Test
    public void scannedLinkPrefillsTheIdAndOtherCodesAreRejected() {
        Activity activity = scan("https://joinzt.com/addnetwork?nwid=8056c2e21c000001");
        assertEquals("8056c2e21c000001", text(activity, R.id.add_network_edit_text));
        assertEquals("Scanned network 8056c2e21c000001", ShadowToast.getTextOfLatestToast());

        activity = scan("hello");
        assertEquals("", text(activity, R.id.add_network_edit_text));
        assertEquals("Invalid link: hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void acceptingAScannedPlanetStoresItAndDeletesEveryNetwork() {
        // A stored network with one DNS server, so the zero counts below show the accept wiped all
        // three tables.
        addNetwork("8056c2e21c000001", "10.0.0.53");
        // "+/8=" arrives with its plus turned into a space, as a URL query decodes it.
        scan("https://joinzt.com/addnetwork?nwid=8056c2e21c000002&planet=+/8=");

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // Both the planet store and the settings preference get the value with its plus restored.
        assertEquals("+/8=", PlanetStorageService.getPlanetStringInBase64(app()));
        assertEquals("+/8=", PreferenceManager.getDefaultSharedPreferences(app()).getString("planet_base64_text_preference", null));
        assertEquals(0, db().getNetworkDao().count());
        assertEquals(0, db().getNetworkConfigDao().count());
        assertEquals(0, db().getDnsServerDao().count());
    }

    @Test
    public void decliningAScannedPlanetChangesNothing() {
        scan("https://joinzt.com/addnetwork?nwid=8056c2e21c000002&planet=+/8=");
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // Nothing was stored earlier in this test, so null shows the decline wrote nothing.
        assertNull(PlanetStorageService.getPlanetStringInBase64(app()));
    }
}
