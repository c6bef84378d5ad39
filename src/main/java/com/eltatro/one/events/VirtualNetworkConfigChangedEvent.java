/*
 * Immutable holder for one config that EltaTroOneService posts on every update from the node; the
 * nwid reported with the update is not kept, only the config.
 */
package com.eltatro.one.events;

import com.eltatro.sdk.VirtualNetworkConfig;

public class VirtualNetworkConfigChangedEvent {
    private final VirtualNetworkConfig virtualNetworkConfig;

    public VirtualNetworkConfigChangedEvent(VirtualNetworkConfig virtualNetworkConfig) {
        this.virtualNetworkConfig = virtualNetworkConfig;
    }

    public VirtualNetworkConfig getVirtualNetworkConfig() {
        return virtualNetworkConfig;
    }
}
