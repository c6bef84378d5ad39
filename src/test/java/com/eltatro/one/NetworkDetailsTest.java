/*
 * Checks the network details screen three ways: with the service unbindable, where the status tab
 * falls back to stored data and a QR code of the join link; with a started service, where the
 * status tab follows config events for this network only and drops IPv6 once that preference is
 * on; and on the configuration tab, where edits are checked, saved and shown back on the status
 * tab.
 */
package com.eltatro.one;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.eltatro.one.events.NodeInitFinishedEvent;
import com.eltatro.one.model.DnsServer;
import com.eltatro.one.model.NetworkConfig;
import com.eltatro.one.service.EltaTroOneService;
import com.eltatro.one.service.PlanetStorageService;
import com.eltatro.one.ui.AddNetworkActivity;
import com.eltatro.one.ui.NetworkDetailsActivity;
import com.eltatro.sdk.Node;
import com.eltatro.sdk.VirtualNetworkConfig;
import com.eltatro.sdk.VirtualNetworkDNS;
import com.eltatro.sdk.VirtualNetworkStatus;
import com.eltatro.sdk.VirtualNetworkType;
import com.google.android.material.tabs.TabLayout;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

public class NetworkDetailsTest extends AppTest {
    /**
     * The long form of the ID the tests type as 8056c2e21c000001; its top bit is set, so it is
     * negative.
     */
    private static final long NWID = 0x8056c2e21c000001L;

    private Intent detailsIntent() {
        return new Intent(app(), NetworkDetailsActivity.class).putExtra("com.eltatro.one.network-id", NWID);
    }

    private Activity openDetailsWithoutService() {
        // Binding to the service then fails, so the screen has no live config and shows only what
        // is stored.
        shadowOf(app()).declareComponentUnbindable(new ComponentName(app(), EltaTroOneService.class));
        return launch(NetworkDetailsActivity.class, detailsIntent());
    }

    private static void selectTab(Activity activity, int position) {
        ((TabLayout) activity.findViewById(R.id.details_tab_layout)).getTabAt(position).select();
        // Advances the main looper clock by a second so delayed tab work runs too, not just what
        // is due now.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
    }

    @Test
    public void detailsShowIdTabsAndStoredStatusWithoutService() throws Exception {
        addNetwork("8056c2e21c000001");
        byte[] planet = new byte[64];
        PlanetStorageService.storeFile(app(), Base64.encodeToString(planet, Base64.DEFAULT));
        Activity activity = openDetailsWithoutService();

        assertEquals("Network 8056c2e21c000001", activity.getTitle().toString());
        TabLayout tabs = activity.findViewById(R.id.details_tab_layout);
        assertEquals("Status", tabs.getTabAt(0).getText().toString());
        assertEquals("Configuration", tabs.getTabAt(1).getText().toString());
        // Without the service the name, status and search domain show their fallback texts.
        assertEquals("unknown", text(activity, R.id.network_name));
        assertEquals("8056c2e21c000001", text(activity, R.id.network_id));
        assertEquals("not connected", text(activity, R.id.network_status));
        assertEquals("not configured", text(activity, R.id.network_dns_search_domain));
        // The QR bitmap is read back and decoded with PURE_BARCODE, so the test checks the exact
        // text the code holds.
        Bitmap qr = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.qrcode_image)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)));
        // Stored with DEFAULT, which adds line breaks, but the link carries the planet as NO_WRAP
        // base64 on one line.
        assertEquals("https://joinzt.com/addnetwork?nwid=8056c2e21c000001&v=1&planet=" + Base64.encodeToString(planet, Base64.NO_WRAP),
                new QRCodeReader().decode(image, Collections.singletonMap(DecodeHintType.PURE_BARCODE, true)).getText());

        // The node finishing its start before this screen reaches the service is no error.
        EventBus.getDefault().post(new NodeInitFinishedEvent());
        // EventBus logs a failing subscriber; every entry must stay below error level.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EventBus")) {
            assertTrue(item.msg, item.type < Log.ERROR);
        }
    }

    @Test
    public void statusShowsTheLiveConfigOfTheStartedService() throws Exception {
        // Added with the network DNS choice, not custom servers.
        Activity add = launch(AddNetworkActivity.class, new Intent(app(), AddNetworkActivity.class));
        type(add, R.id.add_network_edit_text, "8056c2e21c000001");
        click(add, R.id.network_dns_radio);
        click(add, R.id.button_add_network);

        Intent start = new Intent(app(), EltaTroOneService.class).putExtra("com.eltatro.one.network-id", NWID);
        // Created and given start id 1, which builds the node and joins NWID; its binder is then
        // handed to the screen's bind call.
        EltaTroOneService service = Robolectric.buildService(EltaTroOneService.class, start).create().startCommand(0, 1).get();
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), EltaTroOneService.class), service.onBind(start));
        Activity activity = launch(NetworkDetailsActivity.class, detailsIntent());
        assertEquals("requesting configuration", text(activity, R.id.network_status));

        // The controller answers; the node reports the config again and the screen follows the event.
        InetSocketAddress[] addresses = {
                new InetSocketAddress(InetAddress.getByName("10.147.17.5"), 24),
                new InetSocketAddress(InetAddress.getByName("fd00::5"), 88)};
        ArrayList<InetSocketAddress> dnsServers = new ArrayList<>(Collections.singletonList(
                new InetSocketAddress(InetAddress.getByName("10.147.17.1"), 53)));
        // The asserts below show how each value is displayed: the MAC long as colon-separated byte
        // pairs, true and false as enabled and disabled, and each address's port as its prefix
        // length.
        Node.setControllerConfig(NWID, new VirtualNetworkConfig(NWID, "home", VirtualNetworkStatus.NETWORK_STATUS_OK,
                VirtualNetworkType.NETWORK_TYPE_PUBLIC, 0x0a1b2c3d4e5fL, 2800, true, false, addresses,
                new VirtualNetworkDNS("home.arpa", dnsServers)));
        // The service already exists, so the same intent goes straight to onStartCommand as start
        // id 2.
        service.onStartCommand(start, 0, 2);
        idle();

        assertEquals("home", text(activity, R.id.network_name));
        assertEquals("OK", text(activity, R.id.network_status));
        assertEquals("public", text(activity, R.id.network_type));
        assertEquals("0a:1b:2c:3d:4e:5f", text(activity, R.id.network_mac));
        assertEquals("2800", text(activity, R.id.network_mtu));
        assertEquals("enabled", text(activity, R.id.network_broadcast));
        assertEquals("disabled", text(activity, R.id.network_bridging));
        assertEquals("10.147.17.5/24\nfd00:0:0:0:0:0:0:5/88", text(activity, R.id.network_ipaddresses));
        assertEquals("home.arpa", text(activity, R.id.network_dns_search_domain));
        // A DNS server shows as address and port, so 53 follows the slash.
        assertEquals("10.147.17.1/53", text(activity, R.id.network_dns_server_addresses));

        // Another network joins: its config is not this screen's.
        service.onStartCommand(new Intent(start).putExtra("com.eltatro.one.network-id", 1L), 0, 3);
        idle();
        assertEquals("home", text(activity, R.id.network_name));
        assertEquals("OK", text(activity, R.id.network_status));

        // commit writes at once, so the next start already sees IPv6 disabled.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("network_disable_ipv6", true).commit();
        service.onStartCommand(start, 0, 4);
        idle();
        // Only the IPv4 address is left; trim allows for surrounding whitespace.
        assertEquals("10.147.17.5/24", text(activity, R.id.network_ipaddresses).trim());

        // onDestroy leaves every joined network, after which the service has no config for NWID.
        service.onDestroy();
        assertEquals(null, service.getVirtualNetworkConfig(NWID));
    }

    @Test
    public void configurationShowsSavesAndChecksTheSettings() {
        // One custom IPv4 server, so the configuration tab opens with the custom choice checked.
        addNetwork("8056c2e21c000001", "10.0.0.53");
        Activity activity = openDetailsWithoutService();
        selectTab(activity, 1);
        assertTrue(((CompoundButton) activity.findViewById(R.id.custom_dns_radio)).isChecked());
        assertEquals("10.0.0.53", text(activity, R.id.custom_dns_ipv4_1));

        type(activity, R.id.custom_dns_ipv6_1, "fd00::1::");
        // The bad IPv6 blocks the save: its field shows the error and the stored server stays.
        click(activity, R.id.button_update_network);
        assertEquals("Not an IPv6 address", String.valueOf(((TextView) activity.findViewById(R.id.custom_dns_ipv6_1)).getError()));
        assertEquals("10.0.0.53", db().getDnsServerDao().loadAll().get(0).getNameserver());

        type(activity, R.id.custom_dns_ipv4_1, "10.0.0.1");
        type(activity, R.id.custom_dns_ipv6_1, "fd00::1");
        // Turns on the default route, read back below as getRouteViaEltaTro.
        click(activity, R.id.default_route_checkbox);
        click(activity, R.id.button_update_network);
        // Drops cached objects so the saved config is read from storage.
        db().clear();
        NetworkConfig config = db().getNetworkDao().loadAll().get(0).getNetworkConfig();
        assertTrue(config.getRouteViaEltaTro());
        List<DnsServer> servers = config.getDnsServers();
        assertEquals(2, servers.size());
        assertEquals("10.0.0.1", servers.get(0).getNameserver());
        assertEquals("fd00::1", servers.get(1).getNameserver());

        // Switching back to network DNS and saving deletes every stored custom server.
        click(activity, R.id.network_dns_radio);
        click(activity, R.id.button_update_network);
        assertEquals(0, db().getDnsServerDao().count());
        selectTab(activity, 0);
        // After a save the status tab shows an empty search domain instead of the not configured
        // text.
        assertEquals("", text(activity, R.id.network_dns_search_domain));
    }
}
