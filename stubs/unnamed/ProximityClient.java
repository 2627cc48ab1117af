// Stand-in for Play services' nearby connections client. All clients in this process share one
// medium, as phones in one room share the air; each has a random 4-character endpoint id.
// Callbacks and task completions arrive later, posted on the main looper.
package unnamed;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class ProximityClient extends ServiceClient {
    private static final Map<String, ProximityClient> AIR = new LinkedHashMap<>();
    private static final Random RANDOM = new Random();

    // One side of a connection: whom it tells, and how far it got.
    private static final class Link {
        final LifecycleCallback lifecycle;
        PayloadListener payloads;
        boolean accepted;
        boolean connected;

        Link(LifecycleCallback lifecycle) {
            this.lifecycle = lifecycle;
        }
    }

    private final String id = String.format("%04X", RANDOM.nextInt(0x10000));
    private final Map<String, Link> links = new LinkedHashMap<>();
    private byte[] name;
    private LifecycleCallback advertising;
    private LifecycleCallback discovering;

    public PendingTask startAdvertising(byte[] name, LifecycleCallback lifecycle, AdvertiseOptions options) {
        if (advertising != null) return done("already advertising");
        this.name = name;
        advertising = lifecycle;
        AIR.put(id, this);
        for (ProximityClient other : others()) {
            if (other.discovering != null) tell(other, true);
        }
        return done(null);
    }

    public PendingTask startDiscovery(LifecycleCallback callback) {
        if (discovering != null) return done("already discovering");
        discovering = callback;
        AIR.put(id, this);
        for (ProximityClient other : others()) {
            if (other.advertising != null) other.tell(this, true);
        }
        return done(null);
    }

    public void stopAdvertising() {
        if (advertising == null) return;
        advertising = null;
        for (ProximityClient other : others()) {
            if (other.discovering != null) tell(other, false);
        }
    }

    public void stopDiscovery() {
        discovering = null;
    }

    public PendingTask requestConnection(byte[] name, String endpointId, LifecycleCallback lifecycle) {
        ProximityClient table = AIR.get(endpointId);
        if (table == null || table.advertising == null) return done("endpoint not advertising");
        if (links.containsKey(endpointId)) return done("already connected to endpoint");
        AIR.put(id, this);
        String digits = String.format("%04d", RANDOM.nextInt(10000));
        Link theirs = new Link(table.advertising);
        links.put(endpointId, new Link(lifecycle));
        table.links.put(id, theirs);
        byte[] tableName = table.name;
        post(() -> lifecycle.onConnectionInitiated(endpointId, tableName, digits, false));
        post(() -> theirs.lifecycle.onConnectionInitiated(id, name, digits, true));
        return done(null);
    }

    PendingTask acceptConnection(String endpointId, PayloadListener listener) {
        Link mine = links.get(endpointId);
        if (mine == null || mine.accepted) return done("no pending connection");
        mine.accepted = true;
        mine.payloads = listener;
        Link theirs = AIR.get(endpointId).links.get(id);
        if (theirs.accepted) {
            mine.connected = theirs.connected = true;
            post(() -> mine.lifecycle.onConnectionResult(endpointId, true));
            post(() -> theirs.lifecycle.onConnectionResult(id, true));
        }
        return done(null);
    }

    PendingTask rejectConnection(String endpointId) {
        Link mine = links.get(endpointId);
        if (mine == null || mine.connected) return done("no pending connection");
        disconnect(endpointId);
        post(() -> mine.lifecycle.onConnectionResult(endpointId, false));
        return done(null);
    }

    PendingTask sendPayload(String endpointId, Packet packet) {
        Link mine = links.get(endpointId);
        if (mine == null || !mine.connected) return done("not connected to endpoint");
        ProximityClient peer = AIR.get(endpointId);
        Link theirs = peer.links.get(id);
        post(() -> {
            boolean delivered = peer.links.get(id) == theirs;
            if (delivered) theirs.payloads.onPayloadReceived(id, packet);
            // Only the sender gets a transfer update in this stub, while Play services reports
            // transfer updates to the receiving side as well.
            mine.payloads.onPayloadTransferUpdate(endpointId, packet.id, delivered);
        });
        return done(null);
    }

    public void disconnect(String endpointId) {
        links.remove(endpointId);
        ProximityClient peer = AIR.get(endpointId);
        Link theirs = peer == null ? null : peer.links.remove(id);
        if (theirs == null) return;
        if (theirs.connected) {
            post(() -> theirs.lifecycle.onDisconnected(id));
        } else {
            post(() -> theirs.lifecycle.onConnectionResult(id, false));
        }
    }

    public void stopAllEndpoints() {
        stopAdvertising();
        stopDiscovery();
        for (String endpointId : new ArrayList<>(links.keySet())) {
            disconnect(endpointId);
        }
        AIR.remove(id);
    }

    // Tells the listener's discovery that this client's table was found or lost.
    private void tell(ProximityClient listener, boolean found) {
        LifecycleCallback callback = listener.discovering;
        byte[] tableName = name;
        post(() -> {
            if (listener.discovering != callback) return;
            if (found) {
                callback.onEndpointFound(id, tableName);
            } else {
                callback.onEndpointLost(id);
            }
        });
    }

    private List<ProximityClient> others() {
        List<ProximityClient> others = new ArrayList<>(AIR.values());
        others.remove(this);
        return others;
    }

    private static PendingTask done(String failure) {
        PendingTask task = new PendingTask();
        // Failed tasks carry an IllegalStateException with a message, not the ApiException with a
        // status code that Play services gives.
        post(() -> task.complete(failure == null ? null : new IllegalStateException(failure)));
        return task;
    }

    private static void post(Runnable action) {
        MainExecutors.MAIN.execute(action);
    }
}
