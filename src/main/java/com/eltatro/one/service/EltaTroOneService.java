/*
 * Keeps one Node for the service's life, built on the first start that carries a network ID, and
 * records each joined ID so onDestroy can leave them all. Every start joins again, even for an ID
 * already joined. Config updates from the node are reposted on the default EventBus, and
 * getVirtualNetworkConfig asks the node directly, giving null before any valid start.
 */
package com.eltatro.one.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.eltatro.one.events.NodeInitFinishedEvent;
import com.eltatro.one.events.VirtualNetworkConfigChangedEvent;
import com.eltatro.sdk.Node;
import com.eltatro.sdk.VirtualNetworkConfig;
import com.eltatro.sdk.VirtualNetworkConfigListener;

import java.util.HashSet;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

/**
 * Runs the node and joins each network it is started for; the network list's switch starts it
 * with the network extra and stops it. Bound clients read the live configs through EltaTroBinder.
 */
public class EltaTroOneService extends Service implements VirtualNetworkConfigListener {
    public static final String NETWORK_ID_EXTRA = "com.eltatro.one.network-id";

    private final IBinder mBinder = new EltaTroBinder();
    private final EventBus eventBus = EventBus.getDefault();
    private final Set<Long> joinedNetworks = new HashSet<>();
    private Node node;

    public class EltaTroBinder extends Binder {
        public EltaTroOneService getService() {
            return EltaTroOneService.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a missing extra both read as 0, which means no network: nothing is
        // built or joined.
        long nwid = intent == null ? 0 : intent.getLongExtra(NETWORK_ID_EXTRA, 0);
        if (nwid == 0) {
            return START_NOT_STICKY;
        }
        if (node == null) {
            node = new Node(this);
            // Posted only when the node is first built; later starts reuse it and post nothing.
            eventBus.post(new NodeInitFinishedEvent());
        }
        joinedNetworks.add(nwid);
        node.join(nwid);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // A service destroyed before any valid start has no node and nothing to leave.
        if (node != null) {
            for (long nwid : joinedNetworks) {
                node.leave(nwid);
            }
        }
        joinedNetworks.clear();
        super.onDestroy();
    }

    public VirtualNetworkConfig getVirtualNetworkConfig(long nwid) {
        return node == null ? null : node.networkConfig(nwid);
    }

    @Override
    public void onNetworkConfigurationUpdated(long nwid, VirtualNetworkConfig config) {
        eventBus.post(new VirtualNetworkConfigChangedEvent(config));
    }
}
