/*
 * Turns discovery and connection callbacks into bookkeeping and events on the activity. Each
 * callback first checks that the activity's request generation still equals the one captured, and
 * ignores the callback otherwise. Found and lost endpoints go into and out of discoveredEndpoints.
 * A connection goes through pendingVerify with a per-endpoint token and a delayed pairing timeout,
 * then either into connectedEndpoints or is forgotten. Every change is reported through
 * activity.emit.
 */
package unnamed;

import ch.brilevik.poker_entre_amis.MainActivity;

// Hears of tables found and lost, and of connections from pairing to disconnection, for one
// session: once the activity's generation changed, it ignores everything.
public final class LifecycleCallback {
    /**
     * The pairing deadline: the test unansweredPairingExpires sees pairing_expired on both phones
     * after 30 seconds of looper time.
     */
    public static final long PAIRING_TIMEOUT_MILLIS = 30_000L;

    public final long generation;
    public final MainActivity activity;

    public LifecycleCallback(long generation, MainActivity activity) {
        this.generation = generation;
        this.activity = activity;
    }

    public void onEndpointFound(String endpointId, byte[] nameBytes) {
        if (activity.requestGeneration != generation) return;
        String name = MainActivity.decodeName(activity, nameBytes);
        // An unreadable name drops the endpoint silently, with no found event.
        if (name == null) return;
        activity.discoveredEndpoints.add(endpointId);
        activity.emit("found", new KeyValue("endpointId", endpointId), new KeyValue("name", name));
    }

    public void onEndpointLost(String endpointId) {
        if (activity.requestGeneration != generation) return;
        activity.discoveredEndpoints.remove(endpointId);
        activity.emit("lost", new KeyValue("endpointId", endpointId));
    }

    public void onConnectionInitiated(String endpointId, byte[] nameBytes, String digits, boolean incoming) {
        if (activity.requestGeneration != generation) return;
        String name = MainActivity.decodeName(activity, nameBytes);
        // The guest's own connect marked the endpoint pending; the host marks it here.
        if (name == null || !incoming && !activity.pendingVerify.contains(endpointId)) {
            activity.client().disconnect(endpointId);
            return;
        }
        // Only the host side calls nextToken here. The timeout below captures the current token,
        // and EndpointCleanup acts only while endpointTokens still holds that same value.
        if (incoming) {
            activity.pendingVerify.add(endpointId);
            activity.nextToken(endpointId);
        }
        EndpointCleanup timeout = new EndpointCleanup(activity, endpointId, activity.endpointTokens.get(endpointId), 3);
        activity.timeouts.put(endpointId, timeout);
        activity.mainHandler.postDelayed(timeout, PAIRING_TIMEOUT_MILLIS);
        activity.emit("pairing", new KeyValue("endpointId", endpointId), new KeyValue("name", name), new KeyValue("digits", digits));
    }

    public void onConnectionResult(String endpointId, boolean accepted) {
        if (activity.requestGeneration != generation) return;
        // Pending pairing state is cancelled first either way; a refused or failed result also
        // forgets the endpoint and emits an error.
        activity.cancelPending(endpointId);
        if (accepted) {
            activity.connectedEndpoints.add(endpointId);
            activity.emit("connected", new KeyValue("endpointId", endpointId));
        } else {
            activity.forgetEndpoint(endpointId);
            MainActivity.emitError(activity, "Connexion refusée ou interrompue.", endpointId);
        }
    }

    public void onDisconnected(String endpointId) {
        if (activity.requestGeneration != generation) return;
        activity.cancelPending(endpointId);
        activity.connectedEndpoints.remove(endpointId);
        activity.forgetEndpoint(endpointId);
        activity.emit("disconnected", new KeyValue("endpointId", endpointId));
    }
}
