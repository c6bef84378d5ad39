/*
 * Builds the two pages of the network detail pager, passing the same network id to each: status at
 * position 0 and configuration at position 1.
 */
package com.eltatro.one.ui;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

public class NetworkDetailsPagerAdapter extends FragmentStateAdapter {
    private final long networkId;

    public NetworkDetailsPagerAdapter(Fragment fragment, long networkId) {
        super(fragment);
        this.networkId = networkId;
    }

    @Override
    public Fragment createFragment(int position) {
        switch (position) {
            case 0:
                return NetworkDetailsStatusFragment.newInstance(networkId);
            case 1:
                return NetworkDetailsConfigurationFragment.newInstance(networkId);
        }
        // Fallback for positions outside 0 and 1, which a count of 2 keeps the pager from
        // requesting.
        return new Fragment();
    }

    @Override
    public int getItemCount() {
        return 2;
    }
}
