/*
 * Immutable holder of one Network, fixed in the constructor and returned unchanged by getNetwork.
 */
package com.eltatro.one.events;

import com.eltatro.one.model.Network;

public class NetworkConfigChangedByUserEvent {
    private final Network network;

    public NetworkConfigChangedByUserEvent(Network network) {
        this.network = network;
    }

    public Network getNetwork() {
        return network;
    }
}
