/*
 * Hosts a two-tab pager for one network: position 0 is the status page and position 1 the
 * configuration page. NetworkDetailsPagerAdapter builds each page with this fragment's network id.
 * The id comes from newInstance or, after recreation, from the saved-state bundle. When it is 0,
 * the layout is returned with no pager set up. TabLayoutMediator keeps the tab strip and the pager
 * in step and names each tab by its position.
 */
package com.eltatro.one.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.eltatro.one.R;

public class NetworkDetailsFragment extends Fragment {
    private static final String TAG = "NetworkDetailView";

    private long mNetworkId;

    private TabLayout detailsTabLayout;
    private ViewPager2 detailsViewPager;

    public static NetworkDetailsFragment newInstance(long networkId) {
        NetworkDetailsFragment fragment = new NetworkDetailsFragment();
        fragment.mNetworkId = networkId;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_network_details, container, false);
        if (savedInstanceState != null) {
            mNetworkId = savedInstanceState.getLong("com.eltatro.one.network_id", this.mNetworkId);
        }
        // Without an id the pages could not load a network, so the tabs and pager are left unset.
        if (mNetworkId == 0) {
            Log.e(TAG, "Network ID is not set");
            return view;
        }

        detailsTabLayout = view.findViewById(R.id.details_tab_layout);
        detailsViewPager = view.findViewById(R.id.details_view_pager);

        // set up the view with view pager
        NetworkDetailsPagerAdapter adapter = new NetworkDetailsPagerAdapter(this, this.mNetworkId);
        detailsViewPager.setAdapter(adapter);

        // attach() at the end links the tabs to the pager; the labels are set by the switch below.
        new TabLayoutMediator(detailsTabLayout, detailsViewPager, (tab, position) -> {
            switch (position) {
                case 0:
                    tab.setText(getString(R.string.status_title));
                    break;
                case 1:
                    tab.setText(getString(R.string.configuration_title));
                    break;
                default:
                    // The adapter reports two items, so only positions 0 and 1 can occur here. Any
                    // other position signals a mismatch with the adapter.
                    throw new IllegalStateException("Unexpected value: " + position);
            }
        }).attach();

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Store network_id
        outState.putLong("com.eltatro.one.network_id", mNetworkId);
        super.onSaveInstanceState(outState);
    }
}
