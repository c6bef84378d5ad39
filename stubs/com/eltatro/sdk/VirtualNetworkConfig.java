// Stand-in for the network engine's library (not available on these machines): one network's
// config as its controller hands it out. Each assigned address carries its prefix length as port.
package com.eltatro.sdk;

import java.net.InetSocketAddress;

public class VirtualNetworkConfig {
    private final long nwid;
    private final String name;
    private final VirtualNetworkStatus status;
    private final VirtualNetworkType type;
    private final long mac;
    private final int mtu;
    private final boolean broadcastEnabled;
    private final boolean bridge;
    private final InetSocketAddress[] assignedAddresses;
    private final VirtualNetworkDNS dns;

    public VirtualNetworkConfig(long nwid, String name, VirtualNetworkStatus status, VirtualNetworkType type, long mac,
                                int mtu, boolean broadcastEnabled, boolean bridge,
                                InetSocketAddress[] assignedAddresses, VirtualNetworkDNS dns) {
        this.nwid = nwid;
        this.name = name;
        this.status = status;
        this.type = type;
        this.mac = mac;
        this.mtu = mtu;
        this.broadcastEnabled = broadcastEnabled;
        this.bridge = bridge;
        this.assignedAddresses = assignedAddresses;
        this.dns = dns;
    }

    public long getNwid() {
        return nwid;
    }

    public String getName() {
        return name;
    }

    public VirtualNetworkStatus getStatus() {
        return status;
    }

    public VirtualNetworkType getType() {
        return type;
    }

    public long getMac() {
        return mac;
    }

    public int getMtu() {
        return mtu;
    }

    public boolean isBroadcastEnabled() {
        return broadcastEnabled;
    }

    public boolean isBridge() {
        return bridge;
    }

    public InetSocketAddress[] getAssignedAddresses() {
        return assignedAddresses;
    }

    public VirtualNetworkDNS getDns() {
        return dns;
    }
}
