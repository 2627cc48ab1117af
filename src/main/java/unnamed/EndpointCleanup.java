package unnamed;

import ch.brilevik.poker_entre_amis.MainActivity;

// Drops an endpoint's state while its token is still the one captured. Kinds: 0 connect failed,
// 1 accept failed, 2 send failed (the connection is closed), 3 pairing timed out.
public final class EndpointCleanup implements PendingAction {
    public final MainActivity activity;
    public final String endpointId;
    public final long token;
    public final int kind;

    public EndpointCleanup(MainActivity activity, String endpointId, long token, int kind) {
        this.activity = activity;
        this.endpointId = endpointId;
        this.token = token;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (!Equality.areEqual(activity.endpointTokens.get(endpointId), token)) return;
        if (kind == 2) {
            activity.connectedEndpoints.remove(endpointId);
        } else {
            activity.cancelPending(endpointId);
        }
        activity.forgetEndpoint(endpointId);
        if (kind != 0) {
            activity.client().disconnect(endpointId);
        }
        if (kind == 2) {
            activity.emit("disconnected", new KeyValue("endpointId", endpointId));
        } else if (kind == 3) {
            MainActivity.emitError(activity, "La vérification de connexion a expiré. Rejoignez à nouveau la table.", endpointId);
        }
    }
}
