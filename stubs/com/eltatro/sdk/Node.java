// Stand-in for the network engine's node (a native library that these machines lack). It moves no
// packets and reaches no controller: the controller is a map that only a test's own call to
// setControllerConfig fills. Joining reports the controller's config for the network, or one that
// is still requesting its configuration.
package com.eltatro.sdk;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

public class Node {
    private static final Map<Long, VirtualNetworkConfig> controllerConfigs = new HashMap<>();

    private final VirtualNetworkConfigListener listener;
    private final Map<Long, VirtualNetworkConfig> joinedNetworks = new HashMap<>();

    public Node(VirtualNetworkConfigListener listener) {
        this.listener = listener;
    }

    public static synchronized void setControllerConfig(long nwid, VirtualNetworkConfig config) {
        controllerConfigs.put(nwid, config);
    }

    public void join(long nwid) {
        VirtualNetworkConfig config;
        synchronized (Node.class) {
            config = controllerConfigs.get(nwid);
        }
        if (config == null) {
            config = new VirtualNetworkConfig(nwid, "", VirtualNetworkStatus.NETWORK_STATUS_REQUESTING_CONFIGURATION,
                    VirtualNetworkType.NETWORK_TYPE_PRIVATE, 0, 0, false, false, new InetSocketAddress[0], null);
        }
        joinedNetworks.put(nwid, config);
        listener.onNetworkConfigurationUpdated(nwid, config);
    }

    public VirtualNetworkConfig networkConfig(long nwid) {
        return joinedNetworks.get(nwid);
    }

    public void leave(long nwid) {
        joinedNetworks.remove(nwid);
    }
}
