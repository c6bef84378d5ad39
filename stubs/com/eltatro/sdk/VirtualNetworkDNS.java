// Stand-in for the network engine's library (not available on these machines): the DNS settings
// a network's controller hands out.
package com.eltatro.sdk;

import java.net.InetSocketAddress;
import java.util.ArrayList;

public class VirtualNetworkDNS {
    private final String domain;
    private final ArrayList<InetSocketAddress> servers;

    public VirtualNetworkDNS(String domain, ArrayList<InetSocketAddress> servers) {
        this.domain = domain;
        this.servers = servers;
    }

    public String getDomain() {
        return domain;
    }

    public ArrayList<InetSocketAddress> getServers() {
        return servers;
    }
}
