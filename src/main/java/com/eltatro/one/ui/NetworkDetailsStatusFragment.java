/*
 * Shows the status of one virtual network: its name, ID and DNS settings, a QR code holding a join
 * link for the network, and, once the service reports it, the live status, type, MAC, MTU,
 * broadcast and bridging flags and assigned addresses. onCreateView finds the views and draws the
 * QR code. onResume registers on the event bus, reads the stored name and config from the
 * database, and redraws. onStart binds the service, and its connection callback fetches the live
 * config. The event handlers and the connection callbacks all lead into updateUI, which repaints
 * from the fields networkName, networkConfig and virtualNetworkConfig.
 */
package com.eltatro.one.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.eltatro.one.AnalyticsApplication;
import com.eltatro.one.R;
import com.eltatro.one.events.NetworkConfigChangedByUserEvent;
import com.eltatro.one.events.NodeInitFinishedEvent;
import com.eltatro.one.events.VirtualNetworkConfigChangedEvent;
import com.eltatro.one.model.DNSMode;
import com.eltatro.one.model.Network;
import com.eltatro.one.model.NetworkConfig;
import com.eltatro.one.model.NetworkDao;
import com.eltatro.one.service.PlanetStorageService;
import com.eltatro.one.service.EltaTroOneService;
import com.eltatro.one.util.DatabaseUtils;
import com.eltatro.sdk.VirtualNetworkConfig;
import com.eltatro.sdk.VirtualNetworkDNS;
import com.eltatro.sdk.util.StringUtils;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Create it through newInstance so the network ID is set; the ID is then carried across recreation
 * in the saved-state bundle.
 */
public class NetworkDetailsStatusFragment extends Fragment {

    private static final String TAG = "StatusFragment";

    /**
     * Name shown in the header; loaded from the database on resume and replaced by the name from
     * each matching live config.
     */
    private String networkName;
    /**
     * Stored per-network settings; they supply the ID text and the DNS mode.
     */
    private NetworkConfig networkConfig;
    /**
     * Live config from the service; null until the service connects or a matching event arrives,
     * and reset to null on disconnect.
     */
    private VirtualNetworkConfig virtualNetworkConfig;
    /**
     * ID of the network being shown; 0 means unset, and onCreateView then skips all view setup.
     */
    private long mNetworkId;
    private TextView netID;
    private TextView netName;
    private TextView networkStatus;
    private TextView networkType;
    private TextView macView;
    private TextView mtuView;
    private TextView broadcastEnabledView;
    private TextView bridgingEnabledView;
    private TextView addressesView;
    private TextView networkDnsSearchDomain;
    private TextView networkDnsServerAddresses;

    private ImageView qrCodeImage;

    private EltaTroOneService mBoundService;
    /**
     * True only after bindService succeeded, so unbindService is called only for a live binding;
     * read and written through the synchronized accessors.
     */
    boolean mIsBound = false;

    private final EventBus eventBus = EventBus.getDefault();

    /**
     * Sets the ID on the instance rather than in arguments, so onSaveInstanceState must store it
     * for a recreated fragment to get it back.
     */
    public static NetworkDetailsStatusFragment newInstance(long networkId) {
        NetworkDetailsStatusFragment fragment = new NetworkDetailsStatusFragment();
        fragment.mNetworkId = networkId;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_network_details_status, container, false);

        // If the key is missing, the current ID is kept as the fallback.
        if (savedInstanceState != null) {
            mNetworkId = savedInstanceState.getLong("com.eltatro.one.network_id", mNetworkId);
        }

        if (mNetworkId == 0) {
            // Previous network ID wasn't restored, nothing to show
            Log.e(TAG, "Network ID is not set");
            return view;
        }

        netID = view.findViewById(R.id.network_id);
        // Selectable so the user can copy the network ID and name.
        netID.setTextIsSelectable(true);

        netName = view.findViewById(R.id.network_name);
        netName.setTextIsSelectable(true);

        networkStatus = view.findViewById(R.id.network_status);
        networkType = view.findViewById(R.id.network_type);
        macView = view.findViewById(R.id.network_mac);
        mtuView = view.findViewById(R.id.network_mtu);
        broadcastEnabledView = view.findViewById(R.id.network_broadcast);
        bridgingEnabledView = view.findViewById(R.id.network_bridging);
        addressesView = view.findViewById(R.id.network_ipaddresses);
        networkDnsSearchDomain = view.findViewById(R.id.network_dns_search_domain);
        networkDnsServerAddresses = view.findViewById(R.id.network_dns_server_addresses);

        qrCodeImage = view.findViewById(R.id.qrcode_image);

        // Builds a join link from the network ID in string form and the planet data as base64, and
        // encodes it as a 300 by 300 pixel QR bitmap; the zero MARGIN hint drops the default
        // quiet-zone border.
        BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
        try {
            Map<EncodeHintType, Integer> hints = new HashMap<>();
            hints.put(EncodeHintType.MARGIN, 0);
            Bitmap bitmap = barcodeEncoder.encodeBitmap(String.format("https://joinzt.com/addnetwork?nwid=%s&v=1&planet=%s", StringUtils.networkIdToString(mNetworkId), PlanetStorageService.getPlanetStringInBase64(getContext())), BarcodeFormat.QR_CODE, 300, 300, hints);
            qrCodeImage.setImageBitmap(bitmap);
        } catch (WriterException writerException) {
            Log.e(TAG, writerException.getMessage(), writerException);
        }

        return view;
    }

    /**
     * Binding follows onStart and onStop, so the service connection exists only while the fragment
     * is started.
     */
    @Override
    public void onStart() {
        super.onStart();
        doBindService();
    }

    @Override
    public void onStop() {
        super.onStop();
        doUnbindService();
    }

    /**
     * Event-bus registration is paired with onResume and onPause, so events posted while the
     * fragment is paused are not received here; onResume reloads stored data instead.
     */
    @Override
    public void onPause() {
        super.onPause();
        eventBus.unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        eventBus.register(this);

        // The finally block releases DatabaseUtils.readLock even when the consistency check below
        // throws.
        DatabaseUtils.readLock.lock();
        try {
            AnalyticsApplication application = (AnalyticsApplication) requireActivity().getApplication();

            // forCurrentThread gives a greenDAO query bound to this thread; the list holds every
            // stored row with this network ID.
            List<Network> networks = application.getDaoSession().getNetworkDao()
                    .queryBuilder()
                    .where(NetworkDao.Properties.NetworkId.eq(mNetworkId))
                    .build()
                    .forCurrentThread()
                    .list();
            // Exactly one row is expected; zero or several rows throw and abort the resume rather
            // than showing the wrong network.
            if (networks.size() != 1) {
                throw new IllegalStateException("Database is inconsistent");
            }

            Network network = networks.get(0);
            this.networkName = network.getNetworkName();
            this.networkConfig = network.getNetworkConfig();
        } finally {
            DatabaseUtils.readLock.unlock();
        }

        // Redraws after the lock is released, using the freshly loaded name and config.
        updateUI();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The key matches the one read back in onCreateView.
        outState.putLong("com.eltatro.one.network_id", mNetworkId);
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs on the main thread because it touches views. Events for other networks are dropped by
     * comparing nwid with mNetworkId; a match replaces the live config and takes the network name
     * from it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVirtualNetworkConfigChanged(VirtualNetworkConfigChangedEvent ev) {
        if (ev.getVirtualNetworkConfig().getNwid() != mNetworkId) {
            return;
        }
        this.virtualNetworkConfig = ev.getVirtualNetworkConfig();
        this.networkName = this.virtualNetworkConfig.getName();
        updateUI();
    }

    /**
     * Takes the stored settings from the edited network in the event, so the DNS rows show the
     * user's change on redraw.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNetworkConfigChangedByUser(NetworkConfigChangedByUserEvent ev) {
        this.networkConfig = ev.getNetwork().getNetworkConfig();
        updateUI();
    }

    /**
     * Repaints in two passes. The first uses the name and stored config: it sets the status to not
     * connected and fills the DNS rows by mode. The second runs only with a live config: it
     * overwrites the status and fills type, MAC, MTU, flags and addresses, and for
     * network-provided DNS the actual domain and servers.
     */
    private void updateUI() {
        // A null name and an empty name both show the unknown text.
        if (networkName != null) {
            if (!networkName.isEmpty()) {
                netName.setText(networkName);
            } else {
                netName.setText(R.string.unknown_text);
            }
        } else {
            netName.setText(R.string.unknown_text);
        }

        // Default status; it is overwritten below only when a live config exists.
        networkStatus.setText(R.string.network_status_not_connected);

        // Declared outside the block so the second pass knows the mode; it stays null without a
        // stored config, which skips the live DNS display.
        DNSMode dnsMode = null;
        if (networkConfig != null) {
            netID.setText(StringUtils.networkIdToString(networkConfig.getId()));

            dnsMode = DNSMode.fromInt(networkConfig.getDnsMode());
            switch (dnsMode) {
                case NO_DNS:
                    networkDnsSearchDomain.setText(R.string.network_dns_not_configured);
                    networkDnsServerAddresses.setText("");
                    break;
                // Cleared here because the real domain and servers are filled from the live config
                // in the second pass.
                case NETWORK_DNS: {
                    networkDnsSearchDomain.setText("");
                    networkDnsServerAddresses.setText("");
                    break;
                }
                case CUSTOM_DNS: {
                    networkDnsSearchDomain.setText(R.string.network_dns_not_configured);
                    networkDnsServerAddresses.setText("");
                }
            }
        }

        if (virtualNetworkConfig != null) {
            // Any status not listed leaves the not-connected text set above.
            switch (virtualNetworkConfig.getStatus()) {
                case NETWORK_STATUS_REQUESTING_CONFIGURATION:
                    networkStatus.setText(R.string.network_status_requesting_configuration);
                    break;
                case NETWORK_STATUS_OK:
                    networkStatus.setText(R.string.network_status_ok);
                    break;
                case NETWORK_STATUS_ACCESS_DENIED:
                    networkStatus.setText(R.string.network_status_access_denied);
                    break;
                case NETWORK_STATUS_NOT_FOUND:
                    networkStatus.setText(R.string.network_status_not_found);
                    break;
                case NETWORK_STATUS_PORT_ERROR:
                    networkStatus.setText(R.string.network_status_port_error);
                    break;
                case NETWORK_STATUS_CLIENT_TOO_OLD:
                    networkStatus.setText(R.string.network_status_client_too_old);
                    break;
                case NETWORK_STATUS_AUTHENTICATION_REQUIRED:
                    networkStatus.setText(R.string.network_status_authentication_required);
                    break;
            }

            // A type not listed leaves the type view's previous text.
            switch (virtualNetworkConfig.getType()) {
                case NETWORK_TYPE_PRIVATE:
                    networkType.setText(R.string.network_type_private);
                    break;
                case NETWORK_TYPE_PUBLIC:
                    networkType.setText(R.string.network_type_public);
                    break;
            }

            macView.setText(StringUtils.macAddressToString(virtualNetworkConfig.getMac()));

            mtuView.setText(Integer.toString(virtualNetworkConfig.getMtu()));
            if (virtualNetworkConfig.isBroadcastEnabled()) {
                broadcastEnabledView.setText(R.string.enabled);
            } else {
                broadcastEnabledView.setText(R.string.disabled);
            }
            if (virtualNetworkConfig.isBridge()) {
                bridgingEnabledView.setText(R.string.enabled);
            } else {
                bridgingEnabledView.setText(R.string.disabled);
            }

            InetSocketAddress[] addresses = virtualNetworkConfig.getAssignedAddresses();
            StringBuilder sb = new StringBuilder();
            // The network_disable_ipv6 preference (default false) hides IPv6 entries from both the
            // address list and the DNS server list.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(requireActivity());
            boolean disableIpv6 = preferences.getBoolean("network_disable_ipv6", false);
            for (int i = 0; i < addresses.length; ++i) {
                InetSocketAddress addr = addresses[i];
                InetAddress inetAddr = addr.getAddress();
                short netmasksBits = (short) addr.getPort();
                if (disableIpv6 && inetAddr instanceof Inet6Address) {
                    continue;
                }

                String addra = inetAddr.toString();
                if (addra.startsWith("/")) {
                    addra = addra.substring(1);
                }
                sb.append(addra);
                sb.append('/');
                sb.append(netmasksBits);
                // A newline follows every entry except the last element of the array.
                if (i < addresses.length - 1) {
                    sb.append('\n');
                }
            }
            addressesView.setText(sb);

            // Only network-provided DNS is filled from the live config; other modes keep the
            // first-pass text, and a null DNS object leaves the rows cleared.
            if (dnsMode != null) {
                switch (dnsMode) {
                    case NETWORK_DNS: {
                        VirtualNetworkDNS dns = virtualNetworkConfig.getDns();
                        if (dns != null) {
                            networkDnsSearchDomain.setText(dns.getDomain());

                            StringBuilder ab = new StringBuilder();
                            ArrayList<InetSocketAddress> resolvers = dns.getServers();
                            for (int i = 0; i < resolvers.size(); ++i) {
                                InetSocketAddress addr = resolvers.get(i);
                                InetAddress inetAddr = addr.getAddress();
                                short port = (short) addr.getPort();
                                if (disableIpv6 && inetAddr instanceof Inet6Address) {
                                    continue;
                                }

                                String addra = inetAddr.toString();
                                if (addra.startsWith("/")) {
                                    addra = addra.substring(1);
                                }
                                ab.append(addra);
                                ab.append('/');
                                ab.append(port);
                                if (i < resolvers.size() - 1) {
                                    ab.append('\n');
                                }
                            }
                            networkDnsServerAddresses.setText(ab.toString());
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Synchronized so that bind, unbind and the disconnect callback all see a consistent flag.
     */
    synchronized void setIsBound(boolean isBound) {
        mIsBound = isBound;
    }

    synchronized boolean isBound() {
        return mIsBound;
    }

    void doBindService() {
        // Establish a connection with the service.
        Log.d(TAG, "doBindService");
        // Skips when already bound, and sets the flag only on success, so a failed bind never
        // leads to an unbind. BIND_NOT_FOREGROUND keeps this binding from raising the service to
        // foreground scheduling priority.
        if (!isBound()) {
            Intent serviceIntent = new Intent(requireActivity(), EltaTroOneService.class);
            Log.d(TAG, "calling bindService");
            boolean ok = requireActivity().bindService(serviceIntent, this.mConnection, Context.BIND_NOT_FOREGROUND);
            if (ok) {
                setIsBound(true);
            }
        }
    }


    void doUnbindService() {
        // Detach our existing connection.
        Log.d(TAG, "doUnbindService");
        // Errors from unbindService are logged, and the flag is cleared anyway so a later onStart
        // can bind again.
        if (isBound()) {
            try {
                Log.d(TAG, "calling unbindService");
                requireActivity().unbindService(this.mConnection);
            } catch (Exception e) {
                Log.e(TAG, e.toString(), e);
            } finally {
                setIsBound(false);
            }
        }
    }

    /**
     * ServiceConnection callbacks arrive on the main thread, so they can call updateUI directly.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(TAG, "onServiceConnected");
            // The connection with the service has been established; get the
            // service object through its binder.
            EltaTroOneService.EltaTroBinder binder = (EltaTroOneService.EltaTroBinder) service;
            mBoundService = binder.getService();

            // Fetches the config now instead of waiting for the next change event, because events
            // posted before binding were not seen.
            virtualNetworkConfig = mBoundService.getVirtualNetworkConfig(mNetworkId);

            updateUI();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.d(TAG, "onServiceDisconnected");
            // The connection with the service has been lost.

            mBoundService = null;
            // Dropping the live config makes the screen fall back to stored values; clearing the
            // flag makes onStop skip unbindService.
            virtualNetworkConfig = null;
            setIsBound(false);

            updateUI();
        }
    };

    /**
     * The node may not have had a config at bind time. This fetches it again from the bound
     * service once initialization finishes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNodeInitFinished(NodeInitFinishedEvent event) {
        // If the service is not bound yet, this only redraws; the connection callback fetches the
        // config when binding completes.
        if (mBoundService != null) {
            this.virtualNetworkConfig = mBoundService.getVirtualNetworkConfig(mNetworkId);
        }
        updateUI();
    }
}
