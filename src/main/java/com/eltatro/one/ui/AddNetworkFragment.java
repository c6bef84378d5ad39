/*
 * Collects a network ID, a default-route choice and a DNS mode with up to four custom nameservers,
 * checks them, and saves a Network, its NetworkConfig and any DnsServer rows before closing the
 * host activity. The ID can come from the launch URI through newInstance, from typing, or from a
 * scanned app-link code, whose result callback fills the ID box and may offer a custom planet
 * file. Database reads hold DatabaseUtils.readLock and writes hold writeLock, and each lock is
 * released in a finally block. Accepting a planet file stores it, saves it to preferences and
 * wipes every stored network, config and DNS server.
 */
package com.eltatro.one.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;
import com.eltatro.one.AnalyticsApplication;
import com.eltatro.one.R;
import com.eltatro.one.model.DNSMode;
import com.eltatro.one.model.DaoSession;
import com.eltatro.one.model.DnsServer;
import com.eltatro.one.model.DnsServerDao;
import com.eltatro.one.model.Network;
import com.eltatro.one.model.NetworkConfig;
import com.eltatro.one.model.NetworkConfigDao;
import com.eltatro.one.model.NetworkDao;
import com.eltatro.one.service.PlanetStorageService;
import com.eltatro.one.util.DatabaseUtils;
import com.eltatro.one.util.InetAddressUtils;
import com.eltatro.one.util.NetworkIdUtils;
import com.eltatro.one.util.TelemetryUtils;
import com.eltatro.one.util.UriUtils;

import java.util.List;

public class AddNetworkFragment extends Fragment {
    private static final String TAG = "AddNetwork";

    private EditText networkIdEdit;
    private ImageButton scanNetworkButton;
    private CheckBox defaultRouteCheckBox;
    private RadioButton noDNSRadio;
    private RadioButton networkDNSRadio;
    private RadioButton customDNSRadio;
    private EditText customDNSipv4_1;
    private EditText customDNSipv4_2;
    private EditText customDNSipv6_1;
    private EditText customDNSipv6_2;
    private Button addButton;
    /**
     * Registered in onCreateView and launched by launchBarcodeScanner; its callback handles both
     * scanned and cancelled results.
     */
    ActivityResultLauncher<ScanOptions> barcodeScannerLauncher;


    // Network ID taken from the "nwid" query parameter of the launch URI
    private String prefilledNetworkIdStr;

    /**
     * Sets the field directly on the new instance. A null URI or a missing nwid parameter leaves
     * it null, so onCreateView leaves the ID box empty.
     */
    public static AddNetworkFragment newInstance(Uri data) {
        AddNetworkFragment f = new AddNetworkFragment();
        if (data != null) {
            f.prefilledNetworkIdStr = data.getQueryParameter("nwid");
        }
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_add_network, container, false);
        networkIdEdit = view.findViewById(R.id.add_network_edit_text);
        scanNetworkButton = view.findViewById(R.id.button_scan_network);
        scanNetworkButton.setOnClickListener((v) -> {
            launchBarcodeScanner();
        });

        defaultRouteCheckBox = view.findViewById(R.id.default_route_checkbox);
        noDNSRadio = view.findViewById(R.id.no_dns_radio);
        // Each of the three DNS listeners unchecks the other two when its own button turns on, so
        // at most one mode stays selected. The listeners read the sibling fields only when they
        // fire, which is after all three have been assigned below.
        noDNSRadio.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                networkDNSRadio.setChecked(false);
                customDNSRadio.setChecked(false);
            }
        });

        networkDNSRadio = view.findViewById(R.id.network_dns_radio);
        networkDNSRadio.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                noDNSRadio.setChecked(false);
                customDNSRadio.setChecked(false);
            }
        });

        customDNSRadio = view.findViewById(R.id.custom_dns_radio);
        customDNSRadio.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                noDNSRadio.setChecked(false);
                networkDNSRadio.setChecked(false);
            }
        });

        customDNSipv4_1 = view.findViewById(R.id.custom_dns_ipv4_1);
        customDNSipv4_2 = view.findViewById(R.id.custom_dns_ipv4_2);
        customDNSipv6_1 = view.findViewById(R.id.custom_dns_ipv6_1);
        customDNSipv6_2 = view.findViewById(R.id.custom_dns_ipv6_2);


        addButton = view.findViewById(R.id.button_add_network);
        // Checks run in order: ID format, then duplicate ID, then the custom DNS fields. The
        // handler returns at the first failure with an error on the field at fault and leaves the
        // screen open; only a full save finishes the activity.
        addButton.setOnClickListener((v) -> {
            String idStr = networkIdEdit.getText().toString();
            if (!NetworkIdUtils.isValidNetworkId(idStr)) {
                networkIdEdit.setError(getString(R.string.invalid_network_id_text));
                return;
            }
            long nwid = NetworkIdUtils.hexStringToLong(idStr);

            // The duplicate lookup holds only the read lock, and the return inside the try still
            // releases it through finally.
            DatabaseUtils.readLock.lock();
            try {
                DaoSession s = ((AnalyticsApplication) requireActivity().getApplication()).getDaoSession();
                NetworkDao networkDao = s.getNetworkDao();
                List<Network> existingNetworks = networkDao.queryBuilder()
                        .where(NetworkDao.Properties.NetworkId.eq(nwid))
                        .build()
                        .forCurrentThread()
                        .list();
                // A stored row with the same numeric ID stops the add and puts an error on the ID
                // field.
                if (!existingNetworks.isEmpty()) {
                    networkIdEdit.setError(getString(R.string.network_already_present_text));
                    return;
                }
            } finally {
                DatabaseUtils.readLock.unlock();
            }

            // Starts as NO_DNS, so if no radio is checked the network is saved without DNS
            // settings.
            DNSMode dnsMode = DNSMode.NO_DNS;

            if (networkDNSRadio.isChecked()) {
                dnsMode = DNSMode.NETWORK_DNS;
            } else if (customDNSRadio.isChecked()) {
                dnsMode = DNSMode.CUSTOM_DNS;
            }

            // A blank field is allowed and skipped. Only non-empty text must pass the IPv4 or IPv6
            // check for its box. With all four blank, custom mode is saved with no servers.
            if (dnsMode == DNSMode.CUSTOM_DNS) {
                // Verify the custom dns addresses are entered properly
                String ip4_1 = customDNSipv4_1.getText().toString();
                if (!ip4_1.isEmpty() && !InetAddressUtils.isValidIPv4(ip4_1)) {
                    customDNSipv4_1.setError(getString(R.string.invalid_ipv4_dns_address_text));
                    return;
                }

                String ip4_2 = customDNSipv4_2.getText().toString();
                if (!ip4_2.isEmpty() && !InetAddressUtils.isValidIPv4(ip4_2)) {
                    customDNSipv4_2.setError(getString(R.string.invalid_ipv4_dns_address_text));
                    return;
                }

                String ip6_1 = customDNSipv6_1.getText().toString();
                if (!ip6_1.isEmpty() && !InetAddressUtils.isValidIPv6(ip6_1)) {
                    customDNSipv6_1.setError(getString(R.string.invalid_ipv6_dns_address_text));
                    return;
                }

                String ip6_2 = customDNSipv6_2.getText().toString();
                if (!ip6_2.isEmpty() && !InetAddressUtils.isValidIPv6(ip6_2)) {
                    customDNSipv6_2.setError(getString(R.string.invalid_ipv6_dns_address_text));
                    return;
                }
            }

            boolean useDefaultRoute = defaultRouteCheckBox.isChecked();

            Log.d(TAG, "Adding network " + networkIdEdit.getText());

            // All inserts happen under one hold of the write lock. The numeric ID is reused as the
            // network ID, the config key and each DnsServer's network ID, which ties the rows
            // together.
            DatabaseUtils.writeLock.lock();
            try {
                DaoSession s = ((AnalyticsApplication) requireActivity().getApplication()).getDaoSession();
                NetworkDao networkDao = s.getNetworkDao();
                NetworkConfigDao networkConfigDao = s.getNetworkConfigDao();

                final Network network = new Network();
                network.setNetworkId(nwid);
                network.setNetworkIdStr(idStr);


                // The config takes the network's ID as its key and is written with
                // insertOrReplace, so a leftover config with that key is overwritten. It is saved
                // before the network that points to it.
                final NetworkConfig networkConfig = new NetworkConfig();
                networkConfig.setId(nwid);
                networkConfig.setRouteViaEltaTro(useDefaultRoute);
                networkConfig.setDnsMode(dnsMode.toInt());
                networkConfigDao.insertOrReplace(networkConfig);

                // The network gets both the config's key and the config object itself, linking
                // them by ID and by reference.
                network.setNetworkConfigId(nwid);
                network.setNetworkConfig(networkConfig);
                networkDao.insert(network);

                // The fields are read again here and hold the same text that passed the checks
                // above. Each non-empty one becomes a DnsServer row that is inserted and also
                // appended to the config's list, in this order: first IPv4, second IPv4, first
                // IPv6, second IPv6.
                if (dnsMode == DNSMode.CUSTOM_DNS) {
                    List<DnsServer> customDnsServers = networkConfig.getDnsServers();
                    DnsServerDao dnsServerDao = s.getDnsServerDao();

                    String ip4_1 = customDNSipv4_1.getText().toString();
                    String ip4_2 = customDNSipv4_2.getText().toString();
                    String ip6_1 = customDNSipv6_1.getText().toString();
                    String ip6_2 = customDNSipv6_2.getText().toString();

                    if (!ip4_1.isEmpty()) {
                        DnsServer server_ip4_1 = new DnsServer();
                        server_ip4_1.setNameserver(ip4_1);
                        server_ip4_1.setNetworkId(nwid);
                        dnsServerDao.insert(server_ip4_1);
                        customDnsServers.add(server_ip4_1);
                    }
                    if (!ip4_2.isEmpty()) {
                        DnsServer server_ip4_2 = new DnsServer();
                        server_ip4_2.setNameserver(ip4_2);
                        server_ip4_2.setNetworkId(nwid);
                        dnsServerDao.insert(server_ip4_2);
                        customDnsServers.add(server_ip4_2);
                    }
                    if (!ip6_1.isEmpty()) {
                        DnsServer server_ip6_1 = new DnsServer();
                        server_ip6_1.setNameserver(ip6_1);
                        server_ip6_1.setNetworkId(nwid);
                        dnsServerDao.insert(server_ip6_1);
                        customDnsServers.add(server_ip6_1);
                    }
                    if (!ip6_2.isEmpty()) {
                        DnsServer server_ip6_2 = new DnsServer();
                        server_ip6_2.setNameserver(ip6_2);
                        server_ip6_2.setNetworkId(nwid);
                        dnsServerDao.insert(server_ip6_2);
                        customDnsServers.add(server_ip6_2);
                    }
                }


            } finally {
                DatabaseUtils.writeLock.unlock();
            }

            // Reached only after a successful save, and closes the host activity.
            requireActivity().finish();
        });

        // Registering here works because onCreateView runs before the fragment is started, which
        // the activity-result API requires.
        barcodeScannerLauncher =
                registerForActivityResult(new ScanContract(), result ->
                {
                    String contents = result.getContents();
                    if (contents != null) {
                        // User scanned a barcode
                        // Log an event to show that we entered a URL as a result of the Barcode being scanned
                        TelemetryUtils.logUrlLoadedEvent(requireContext());

                        // The telemetry event above is logged for every scan with content, even
                        // one rejected here. The scanned text is parsed as a URI and must pass
                        // UriUtils.isValidAppLinkUri; otherwise a toast shows the raw text.
                        Uri app_link = Uri.parse(contents);
                        if (!UriUtils.isValidAppLinkUri(app_link)) {
                            Toast.makeText(requireActivity(),
                                    getString(R.string.toast_invalid_uri, contents),
                                    Toast.LENGTH_LONG).show();
                            return;
                        }

                        // Only the /addnetwork app link path is handled
                        if (!app_link.getPath().equals("/addnetwork")) {
                            return;
                        }

                        // The scanned ID replaces any ID from the launch URI and is shown in the
                        // ID box. The user still has to press add to save it.
                        prefilledNetworkIdStr = app_link.getQueryParameter("nwid");
                        String planetStr = app_link.getQueryParameter("planet");

                        networkIdEdit.setText(prefilledNetworkIdStr);
                        Toast.makeText(requireActivity(),
                                getString(R.string.toast_scanned, prefilledNetworkIdStr),
                                Toast.LENGTH_LONG).show();

                        // The planet dialog appears only when the link carries a planet parameter;
                        // the ID box is filled either way.
                        if (planetStr != null) {
                            // A plus sign in the URI query turns into a space, so restore it
                            planetStr = planetStr.replaceAll("\\s", "+");
                            planetHandler(planetStr);
                        }
                    } else {
                        // User has cancelled the scan for some reason.
                        Intent originalIntent = result.getOriginalIntent();
                        if (originalIntent != null && originalIntent.hasExtra("MISSING_CAMERA_PERMISSION")) {
                            // The app lacks permission to use the camera
                            Toast.makeText(requireActivity(), getString(R.string.toast_missing_camera_permission), Toast.LENGTH_LONG).show();
                        }
                    }
                });


        if (prefilledNetworkIdStr != null) {
            networkIdEdit.setText(prefilledNetworkIdStr);
        }

        return view;
    }

    /**
     * Shows a confirmation dialog whose message ends with the received planet text. Nothing is
     * stored unless the user taps Accept.
     */
    private void planetHandler(String planetStr) {
        // Build the alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Warning: Planet File");
        builder.setMessage(
                "You are attempting to load a custom planet file. This will disconnect you from the EltaTro global root servers, and may impact connectivity with existing networks."
                        + "\n\n" +
                        "Please confirm with your EltaTro network administrator if you’re unsure whether you need this setting changed."
                        + "\n\n" + planetStr);

        builder.setPositiveButton("Accept", (dialog, which) -> {
                    // Store the new planet data
                    if (PlanetStorageService.storeFile(getContext(), planetStr)) {
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(requireContext());
                        SharedPreferences.Editor editor = sp.edit();
                        // The text is saved under planet_base64_text_preference, with apply()
                        // writing in the background. Every network, config and DNS server is then
                        // deleted.
                        editor.putString("planet_base64_text_preference", planetStr.replaceAll("\\s", "+"));
                        editor.apply();
                        Toast.makeText(getContext(), "Planet file saved to Settings.", Toast.LENGTH_SHORT).show();
                        deleteAllNetworks();
                    } else {
                        Toast.makeText(getContext(), "Error loading new planet data.", Toast.LENGTH_SHORT).show();
                    }
                }
        );

        builder.setNegativeButton("Decline", (dialog, which) -> {
            // Do nothing
        });

        builder.show();
    }

    /**
     * Opens CaptureActivity with rotation allowed and the beep off. The outcome arrives in the
     * callback registered in onCreateView.
     */
    private void launchBarcodeScanner() {
        ScanOptions options = new ScanOptions();
        options.setOrientationLocked(false);
        options.setCaptureActivity(CaptureActivity.class);
        options.setBeepEnabled(false);
        barcodeScannerLauncher.launch(options);
    }

    /**
     * Clears networks, configs and all DnsServer rows under the write lock. The DnsServer rows are
     * removed by one bulk delete query built for the current thread, not by a DAO deleteAll.
     */
    private void deleteAllNetworks() {
        DatabaseUtils.writeLock.lock();
        try {
            DaoSession s = ((AnalyticsApplication) requireActivity().getApplication()).getDaoSession();
            NetworkDao networkDao = s.getNetworkDao();
            NetworkConfigDao networkConfigDao = s.getNetworkConfigDao();
            networkDao.deleteAll();
            networkConfigDao.deleteAll();
            s.queryBuilder(DnsServer.class).buildDelete().forCurrentThread().executeDeleteWithoutDetachingEntities();
        } finally {
            DatabaseUtils.writeLock.unlock();
        }


    }
}
