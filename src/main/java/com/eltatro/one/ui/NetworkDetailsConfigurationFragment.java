/*
 * Shows and saves one network's route and DNS settings. The network is looked up in the app's DAO
 * session by network id. On creation the fragment restores the id, wires the three DNS radios so
 * that checking one clears the other two, and fills the form from the stored config through
 * updateUI. The update button reads the mode and checks each non-empty custom address against its
 * family. Under the write lock it then rewrites the config and replaces its DNS server rows.
 * Afterwards it posts NetworkConfigChangedByUserEvent on the default EventBus and reloads the
 * form. Reads take DatabaseUtils' read lock and writes take its write lock.
 */
package com.eltatro.one.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.eltatro.one.AnalyticsApplication;
import com.eltatro.one.R;
import com.eltatro.one.events.NetworkConfigChangedByUserEvent;
import com.eltatro.one.model.DNSMode;
import com.eltatro.one.model.DaoSession;
import com.eltatro.one.model.DnsServer;
import com.eltatro.one.model.Network;
import com.eltatro.one.model.NetworkConfig;
import com.eltatro.one.model.NetworkDao;
import com.eltatro.one.util.DatabaseUtils;
import com.eltatro.one.util.InetAddressUtils;

import java.util.List;

import org.apache.commons.validator.routines.InetAddressValidator;
import org.greenrobot.eventbus.EventBus;

/**
 * Edits one network's settings: whether to route through EltaTro, the DNS mode, and up to two
 * IPv4 and two IPv6 custom DNS servers. The network is chosen by mNetworkId, where 0 means unset.
 */
public class NetworkDetailsConfigurationFragment extends Fragment {
    private static final String TAG = "ConfigurationFragment";
    /**
     * Uses the process-wide default bus, so any subscriber registered on it receives the change
     * event posted after each save.
     */
    private final EventBus eventBus = EventBus.getDefault();
    /**
     * Set by newInstance or restored from saved state. While it is 0, onCreateView returns before
     * binding any widget, so the view fields below stay null.
     */
    private long mNetworkId;
    private CheckBox defaultRouteCheckBox;
    private RadioButton noDNSRadio;
    private RadioButton networkDNSRadio;
    private RadioButton customDNSRadio;
    private EditText customDNSipv4_1;
    private EditText customDNSipv4_2;
    private EditText customDNSipv6_1;
    private EditText customDNSipv6_2;
    private Button updateButton;

    /**
     * The id is kept in a plain field, not in fragment arguments. After the system recreates the
     * fragment, the id therefore comes only from the bundle written in onSaveInstanceState.
     */
    public static NetworkDetailsConfigurationFragment newInstance(long networkID) {
        NetworkDetailsConfigurationFragment fragment = new NetworkDetailsConfigurationFragment();
        fragment.mNetworkId = networkID;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated first, so that even the early return below gives the container a
        // view.
        View view = inflater.inflate(R.layout.fragment_network_details_configuration, container, false);
        if (savedInstanceState != null) {
            // Falls back to the current field when the key is absent. A first creation with an
            // empty bundle therefore keeps the id passed to newInstance.
            mNetworkId = savedInstanceState.getLong("com.eltatro.one.network_id", this.mNetworkId);
        }
        // With no id there is no row to load, so the widgets stay unbound and updateUI is never
        // called.
        if (mNetworkId == 0) {
            Log.e(TAG, "Network ID is not set");
            return view;
        }
        defaultRouteCheckBox = view.findViewById(R.id.default_route_checkbox);
        noDNSRadio = view.findViewById(R.id.no_dns_radio);
        // The radios are kept mutually exclusive by hand. Unchecking the other two fires their
        // listeners with isChecked false, which do nothing, so the calls do not bounce back and
        // forth.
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

        updateButton = view.findViewById(R.id.button_update_network);
        // Validates the form and persists it as one locked write, then notifies listeners and
        // redraws from the database.
        updateButton.setOnClickListener(v -> {
            // Starts from NO_DNS and is upgraded only by a checked radio. With the custom radio
            // checked, dnsMode ends as CUSTOM_DNS.
            DNSMode dnsMode = DNSMode.NO_DNS;
            if (networkDNSRadio.isChecked()) {
                dnsMode = DNSMode.NETWORK_DNS;
            } else if (customDNSRadio.isChecked()) {
                dnsMode = DNSMode.CUSTOM_DNS;
            }

            // Only custom mode checks the text fields, and an empty field means that slot is
            // unused. The first invalid field gets an error message and the handler returns before
            // touching the database, so nothing is half-saved.
            if (dnsMode == DNSMode.CUSTOM_DNS) {
                String addr;

                addr = customDNSipv4_1.getText().toString();
                if (!addr.isEmpty() && !InetAddressUtils.isValidIPv4(addr)) {
                    customDNSipv4_1.setError(getString(R.string.invalid_ipv4_dns_address_text));
                    return;
                }
                addr = customDNSipv4_2.getText().toString();
                if (!addr.isEmpty() && !InetAddressUtils.isValidIPv4(addr)) {
                    customDNSipv4_2.setError(getString(R.string.invalid_ipv4_dns_address_text));
                    return;
                }

                addr = customDNSipv6_1.getText().toString();
                if (!addr.isEmpty() && !InetAddressUtils.isValidIPv6(addr)) {
                    customDNSipv6_1.setError(getString(R.string.invalid_ipv6_dns_address_text));
                    return;
                }
                addr = customDNSipv6_2.getText().toString();
                if (!addr.isEmpty() && !InetAddressUtils.isValidIPv6(addr)) {
                    customDNSipv6_2.setError(getString(R.string.invalid_ipv6_dns_address_text));
                    return;
                }
            }

            Network network = null;
            // The write lock covers the query, the config update and the server replacement, so a
            // reader holding the read lock never sees the servers deleted but not yet reinserted.
            // The finally block releases the lock even if the consistency check throws.
            DatabaseUtils.writeLock.lock();
            try {
                // requireActivity throws if the fragment is detached. That exception is also
                // raised inside the try, so the lock is still released.
                AnalyticsApplication app = (AnalyticsApplication) requireActivity().getApplication();
                DaoSession daoSession = app.getDaoSession();
                NetworkDao networkDao = daoSession.getNetworkDao();
                List<Network> list = networkDao.queryBuilder()
                    .where(NetworkDao.Properties.NetworkId.eq(mNetworkId))
                    .build()
                    .forCurrentThread()
                    .list();
                // Exactly one row per network id is expected. Zero or duplicate rows abort the
                // save, and the exception leaves the click handler after the lock is released.
                if (list.size() != 1) {
                    throw new IllegalStateException("Database is inconsistent");
                }
                network = list.get(0);
                NetworkConfig config = network.getNetworkConfig();
                // The route flag and the mode are written and saved before the server rows change.
                config.setRouteViaEltaTro(defaultRouteCheckBox.isChecked());
                config.setDnsMode(dnsMode.toInt());
                config.update();
                // Every stored server row is deleted, whatever the new mode. Switching from custom
                // to network or no DNS therefore leaves no servers behind.
                List<DnsServer> prevDnsServers = config.getDnsServers();
                for (DnsServer e : prevDnsServers) {
                    daoSession.delete(e);
                }
                // Empties the list held by the config so it matches the deleted rows. New rows are
                // appended to this same list below.
                prevDnsServers.clear();
                if (dnsMode == DNSMode.CUSTOM_DNS) {
                    // We need to save the state to Database
                    String ipv4server_one = customDNSipv4_1.getText().toString();
                    String ipv4server_two = customDNSipv4_2.getText().toString();
                    String ipv6server_one = customDNSipv6_1.getText().toString();
                    String ipv6server_two = customDNSipv6_2.getText().toString();

                    // Each non-empty field that also passes InetAddressValidator becomes a new row
                    // bound to mNetworkId. The rows are added in field order: IPv4 one, IPv4 two,
                    // IPv6 one, IPv6 two. With only the second IPv4 field filled, one row is
                    // stored.
                    if(!ipv4server_one.isEmpty() && InetAddressValidator.getInstance().isValid(ipv4server_one)) {
                        DnsServer server = new DnsServer();
                        server.setNameserver(ipv4server_one);
                        server.setNetworkId(mNetworkId);
                        daoSession.insert(server);
                        prevDnsServers.add(server);
                    }

                    if(!ipv4server_two.isEmpty() && InetAddressValidator.getInstance().isValid(ipv4server_two)) {
                        DnsServer server = new DnsServer();
                        server.setNameserver(ipv4server_two);
                        server.setNetworkId(mNetworkId);
                        daoSession.insert(server);
                        prevDnsServers.add(server);
                    }

                    if(!ipv6server_one.isEmpty() && InetAddressValidator.getInstance().isValid(ipv6server_one)) {
                        DnsServer server = new DnsServer();
                        server.setNameserver(ipv6server_one);
                        server.setNetworkId(mNetworkId);
                        daoSession.insert(server);
                        prevDnsServers.add(server);
                    }

                    if(!ipv6server_two.isEmpty() && InetAddressValidator.getInstance().isValid(ipv6server_two)) {
                        DnsServer server = new DnsServer();
                        server.setNameserver(ipv6server_two);
                        server.setNetworkId(mNetworkId);
                        daoSession.insert(server);
                        prevDnsServers.add(server);
                    }
                }
            } finally {
                DatabaseUtils.writeLock.unlock();
            }
            // Posted after the lock is released and carries the updated entity. If the save threw,
            // this line is never reached.
            eventBus.post(new NetworkConfigChangedByUserEvent(network));

            // Redraws from stored data, so the form shows what was actually saved. In non-custom
            // modes this also clears any text the user left in the fields.
            updateUI();
        });

        // Initial fill of the form once all widgets are bound, because the radio listeners
        // reference each other's fields.
        updateUI();
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Store network_id
        outState.putLong("com.eltatro.one.network_id", mNetworkId);
        super.onSaveInstanceState(outState);
    }

    /**
     * Reloads this network's config under the read lock and copies it into the widgets. The
     * widgets must already be bound, so this is only called after onCreateView has found them.
     */
    private void updateUI() {
        final NetworkConfig config;

        DatabaseUtils.readLock.lock();
        try {
            AnalyticsApplication app = (AnalyticsApplication) requireActivity().getApplication();
            DaoSession daoSession = app.getDaoSession();
            NetworkDao networkDao = daoSession.getNetworkDao();
            List<Network> list = networkDao.queryBuilder()
                .where(NetworkDao.Properties.NetworkId.eq(mNetworkId))
                .build()
                .forCurrentThread()
                .list();
            // Same one-row rule as the save path. An inconsistent database throws before any
            // widget is changed.
            if (list.size() != 1) {
                throw new IllegalStateException("Database is inconsistent");
            }
            // Only the config object leaves the locked section. All widget updates happen after
            // unlocking.
            config = list.get(0).getNetworkConfig();
        } finally {
            DatabaseUtils.readLock.unlock();
        }

        defaultRouteCheckBox.setChecked(config.getRouteViaEltaTro());

        // The stored int is mapped back to the enum that the save path wrote with toInt.
        DNSMode dnsMode = DNSMode.fromInt(config.getDnsMode());
        switch(dnsMode) {
            // Both non-custom modes blank the four address fields, so no previous custom entries
            // stay visible.
            case NO_DNS:
                noDNSRadio.setChecked(true);
                customDNSipv4_1.setText("", TextView.BufferType.NORMAL);
                customDNSipv4_2.setText("", TextView.BufferType.NORMAL);
                customDNSipv6_1.setText("", TextView.BufferType.NORMAL);
                customDNSipv6_2.setText("", TextView.BufferType.NORMAL);
                break;
            case NETWORK_DNS:
                networkDNSRadio.setChecked(true);
                customDNSipv4_1.setText("", TextView.BufferType.NORMAL);
                customDNSipv4_2.setText("", TextView.BufferType.NORMAL);
                customDNSipv6_1.setText("", TextView.BufferType.NORMAL);
                customDNSipv6_2.setText("", TextView.BufferType.NORMAL);
                break;
            case CUSTOM_DNS:
                customDNSRadio.setChecked(true);
                // Servers are sorted by family. The first IPv4 goes to slot one and every later
                // one to slot two; with three IPv4 entries, the third overwrites the second. IPv6
                // works the same way. An entry valid as neither family is skipped.
                int numIpv4 = 0;
                int numIpv6 = 0;
                for (DnsServer e : config.getDnsServers()) {
                    String nameserver = e.getNameserver();
                    if (InetAddressUtils.isValidIPv4(nameserver)) {
                        if (numIpv4 == 0) {
                            customDNSipv4_1.setText(nameserver, TextView.BufferType.NORMAL);
                        } else {
                            customDNSipv4_2.setText(nameserver, TextView.BufferType.NORMAL);
                        }
                        ++numIpv4;
                        // An address already placed as IPv4 is not also tested as IPv6.
                        continue;
                    }
                    if (InetAddressUtils.isValidIPv6(nameserver)) {
                        if (numIpv6 == 0) {
                            customDNSipv6_1.setText(nameserver, TextView.BufferType.NORMAL);
                        } else {
                            customDNSipv6_2.setText(nameserver, TextView.BufferType.NORMAL);
                        }
                        ++numIpv6;
                    }
                }
                break;
        }
    }

}
