// Stand-in for the network engine's library (not available on these machines): told of each
// network config the node receives.
package com.eltatro.sdk;

public interface VirtualNetworkConfigListener {
    void onNetworkConfigurationUpdated(long nwid, VirtualNetworkConfig config);
}
