/*
 * Reloads every stored Network under the shared read lock on each resume, so networks added on
 * other screens appear on return, and binds them through NetworkAdapter. Which switches show on
 * comes from startedNetworks, kept only in this fragment instance: it starts empty whenever the
 * fragment is recreated and is never read back from the service. The menu opens the add-network
 * and settings screens.
 */
package com.eltatro.one.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.eltatro.one.AnalyticsApplication;
import com.eltatro.one.R;
import com.eltatro.one.model.Network;
import com.eltatro.one.service.EltaTroOneService;
import com.eltatro.one.util.DatabaseUtils;
import com.eltatro.sdk.util.StringUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The stored networks, reloaded on each resume. A tap opens a network's details; its switch starts
 * the service for it and stops the service again.
 */
public class NetworkListFragment extends Fragment {
    /**
     * IDs switched on since the last stop; the adapter reads it to set each switch and clears it
     * on any stop.
     */
    private final Set<Long> startedNetworks = new HashSet<>();
    private ListView networkListView;

    public static NetworkListFragment newInstance() {
        return new NetworkListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the add and settings items never
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_network_list, container, false);
        networkListView = view.findViewById(R.id.joined_networks_list);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        List<Network> networks;
        // Locked before the try, so finally only unlocks a lock this thread holds; a writer
        // holding the write lock makes this wait.
        DatabaseUtils.readLock.lock();
        try {
            AnalyticsApplication application = (AnalyticsApplication) requireActivity().getApplication();
            networks = application.getDaoSession().getNetworkDao().loadAll();
        } finally {
            DatabaseUtils.readLock.unlock();
        }
        networkListView.setAdapter(new NetworkAdapter(networks));
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_network_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.menu_item_add_network) {
            startActivity(new Intent(requireActivity(), AddNetworkActivity.class));
            return true;
        } else if (item.getItemId() == R.id.menu_item_settings) {
            startActivity(new Intent(requireActivity(), SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class NetworkAdapter extends ArrayAdapter<Network> {
        NetworkAdapter(List<Network> networks) {
            super(requireActivity(), R.layout.list_item_network, networks);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // Rows are recycled, so every text and listener below is set again on each call, not
            // only when the view is inflated.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.list_item_network, parent, false);
            Network network = getItem(position);
            long nwid = network.getNetworkId();
            TextView idView = view.findViewById(R.id.network_list_network_id);
            idView.setText(StringUtils.networkIdToString(nwid));
            TextView nameView = view.findViewById(R.id.network_list_network_name);
            String name = network.getNetworkName();
            // A null or empty name shows the unknown placeholder instead.
            if (name != null && !name.isEmpty()) {
                nameView.setText(name);
            } else {
                nameView.setText(R.string.unknown_text);
            }
            view.setOnClickListener(v -> {
                Intent intent = new Intent(requireActivity(), NetworkDetailsActivity.class);
                intent.putExtra(EltaTroOneService.NETWORK_ID_EXTRA, nwid);
                startActivity(intent);
            });

            CompoundButton networkSwitch = view.findViewById(R.id.network_start_network_switch);
            // A reused row must not report its old network's state as a change.
            networkSwitch.setOnCheckedChangeListener(null);
            // Only this fragment's set decides the state, not what the service has actually
            // joined.
            networkSwitch.setChecked(startedNetworks.contains(nwid));
            networkSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                Intent intent = new Intent(requireActivity(), EltaTroOneService.class);
                intent.putExtra(EltaTroOneService.NETWORK_ID_EXTRA, nwid);
                if (isChecked) {
                    startedNetworks.add(nwid);
                    // Each startService delivers another start command, so a second switch joins
                    // its network while the first stays joined.
                    requireActivity().startService(intent);
                } else {
                    // Stopping the service leaves every network, so every switch goes off.
                    startedNetworks.clear();
                    // stopService matches only the component, so the network extra does not limit
                    // the stop to this network.
                    requireActivity().stopService(intent);
                    // Rebinds every visible row so each switch reads the now empty set; those
                    // setChecked calls run with the listener removed, so they trigger no further
                    // stop.
                    notifyDataSetChanged();
                }
            });
            return view;
        }
    }
}
