// Stand-in for Google Play services Nearby Connections (play-services-nearby), which the package registry here does not serve.
// The radios between devices are static registries in this process; callbacks arrive on the main thread.
package com.google.android.gms.nearby.connection;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class ConnectionsClient {

    private static final Map<String, ConnectionsClient> advertisers = new LinkedHashMap<>();
    private static final Set<ConnectionsClient> discoverers = new LinkedHashSet<>();
    private static int lastId;

    private final String id = String.valueOf(++lastId);
    private String name;
    private String serviceId;
    private Strategy strategy;
    private ConnectionLifecycleCallback advertisingCallback;
    private String discoveryServiceId;
    private Strategy discoveryStrategy;
    private EndpointDiscoveryCallback discoveryCallback;
    private final Map<String, ConnectionsClient> peers = new HashMap<>();
    private final Map<String, ConnectionLifecycleCallback> lifecycles = new HashMap<>();
    private final Map<String, PayloadCallback> accepted = new HashMap<>();

    /**
     * Calling this again while already advertising just replaces the name, service and callback,
     * whereas the library fails with an already-advertising status; startDiscovery likewise
     * re-registers instead of failing with already-discovering.
     */
    public Task<Void> startAdvertising(String name, String serviceId, ConnectionLifecycleCallback callback, AdvertisingOptions options) {
        this.name = name;
        this.serviceId = serviceId;
        strategy = options.strategy;
        advertisingCallback = callback;
        advertisers.put(id, this);
        for (ConnectionsClient discoverer : discoverers) {
            found(discoverer, this);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> startDiscovery(String serviceId, EndpointDiscoveryCallback callback, DiscoveryOptions options) {
        discoveryServiceId = serviceId;
        discoveryStrategy = options.strategy;
        discoveryCallback = callback;
        discoverers.add(this);
        for (ConnectionsClient advertiser : advertisers.values()) {
            found(this, advertiser);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> requestConnection(String name, String endpointId, ConnectionLifecycleCallback callback) {
        ConnectionsClient advertiser = advertisers.get(endpointId);
        if (advertiser == null) {
            // Failures from this stub carry the generic ERROR code, while the library reports its
            // own connection status codes, such as an unknown-endpoint status.
            return fail("Unknown endpoint " + endpointId);
        }
        ConnectionLifecycleCallback advertiserCallback = advertiser.advertisingCallback;
        peers.put(endpointId, advertiser);
        lifecycles.put(endpointId, callback);
        advertiser.peers.put(id, this);
        advertiser.lifecycles.put(id, advertiserCallback);
        post(() -> {
            callback.onConnectionInitiated(endpointId, new ConnectionInfo(advertiser.name));
            advertiserCallback.onConnectionInitiated(id, new ConnectionInfo(name));
        });
        return Tasks.forResult(null);
    }

    public Task<Void> acceptConnection(String endpointId, PayloadCallback payloadCallback) {
        ConnectionsClient peer = peers.get(endpointId);
        if (peer == null) {
            return fail("No connection to " + endpointId);
        }
        accepted.put(endpointId, payloadCallback);
        if (peer.accepted.containsKey(id)) {
            ConnectionLifecycleCallback mine = lifecycles.get(endpointId);
            ConnectionLifecycleCallback theirs = peer.lifecycles.get(id);
            post(() -> {
                mine.onConnectionResult(endpointId, new ConnectionResolution(Status.RESULT_SUCCESS));
                theirs.onConnectionResult(id, new ConnectionResolution(Status.RESULT_SUCCESS));
            });
        }
        return Tasks.forResult(null);
    }

    public Task<Void> sendPayload(String endpointId, Payload payload) {
        ConnectionsClient peer = peers.get(endpointId);
        if (peer == null || !accepted.containsKey(endpointId) || !peer.accepted.containsKey(id)) {
            return fail("Not connected to " + endpointId);
        }
        PayloadCallback mine = accepted.get(endpointId);
        PayloadCallback theirs = peer.accepted.get(id);
        post(() -> {
            theirs.onPayloadReceived(id, payload);
            theirs.onPayloadTransferUpdate(id, new PayloadTransferUpdate(PayloadTransferUpdate.Status.SUCCESS));
            mine.onPayloadTransferUpdate(endpointId, new PayloadTransferUpdate(PayloadTransferUpdate.Status.SUCCESS));
        });
        return Tasks.forResult(null);
    }

    public void stopAdvertising() {
        if (advertisers.remove(id) == null) {
            return;
        }
        for (ConnectionsClient discoverer : discoverers) {
            if (finds(discoverer, this)) {
                EndpointDiscoveryCallback callback = discoverer.discoveryCallback;
                post(() -> callback.onEndpointLost(id));
            }
        }
    }

    public void stopDiscovery() {
        discoverers.remove(this);
    }

    /**
     * Only connections are dropped here; the library's stopAllEndpoints also stops advertising and
     * discovery, which this stub leaves running.
     */
    public void stopAllEndpoints() {
        for (Map.Entry<String, ConnectionsClient> entry : peers.entrySet()) {
            ConnectionsClient peer = entry.getValue();
            ConnectionLifecycleCallback theirs = peer.lifecycles.remove(id);
            peer.peers.remove(id);
            if (peer.accepted.remove(id) != null && accepted.containsKey(entry.getKey())) {
                post(() -> theirs.onDisconnected(id));
            }
        }
        peers.clear();
        lifecycles.clear();
        accepted.clear();
    }

    private static boolean finds(ConnectionsClient discoverer, ConnectionsClient advertiser) {
        return discoverer != advertiser && discoverer.discoveryServiceId.equals(advertiser.serviceId)
                && discoverer.discoveryStrategy == advertiser.strategy;
    }

    private static void found(ConnectionsClient discoverer, ConnectionsClient advertiser) {
        if (finds(discoverer, advertiser)) {
            EndpointDiscoveryCallback callback = discoverer.discoveryCallback;
            DiscoveredEndpointInfo info = new DiscoveredEndpointInfo(advertiser.name);
            post(() -> callback.onEndpointFound(advertiser.id, info));
        }
    }

    private static Task<Void> fail(String message) {
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.ERROR, message)));
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
