/*
 * Checks each received payload and each transfer update against the session generation and the
 * endpoint token it was built with, and ignores both once either has changed. Accepted payloads
 * must be strict UTF-8 text forming a JSON object, and they are emitted unchanged as message
 * events. A failed send closes the connection.
 */
package unnamed;

import ch.brilevik.poker_entre_amis.MainActivity;
import java.nio.ByteBuffer;
import org.json.JSONObject;

// Hears of one connection's messages while its session and the endpoint's token hold.
public final class PayloadListener {
    public final long generation;
    public final MainActivity activity;
    public final long token;

    public PayloadListener(long generation, MainActivity activity, long token) {
        this.generation = generation;
        this.activity = activity;
        this.token = token;
    }

    private boolean current(String endpointId) {
        return activity.requestGeneration == generation && Equality.areEqual(activity.endpointTokens.get(endpointId), token);
    }

    public void onPayloadReceived(String endpointId, Packet packet) {
        if (!current(endpointId)) return;
        if (packet.type != 1) {
            MainActivity.emitError(activity, "Message de jeu non pris en charge.", endpointId);
            return;
        }
        String message;
        try {
            // A fresh decoder reports malformed bytes instead of replacing them.
            message = Encodings.UTF_8.newDecoder().decode(ByteBuffer.wrap(packet.bytes)).toString();
            // Parsed only to validate the text: [1] is valid JSON but not an object, so it is
            // rejected.
            new JSONObject(message);
        } catch (Exception exception) {
            MainActivity.emitError(activity, "Message de jeu invalide.", endpointId);
            return;
        }
        activity.emit("message", new KeyValue("endpointId", endpointId), new KeyValue("message", message));
    }

    public void onPayloadTransferUpdate(String endpointId, long packetId, boolean succeeded) {
        // Only an update for a send still in pendingSends counts, and its entry is removed
        // whatever the outcome; a success needs nothing more.
        if (!current(endpointId) || activity.pendingSends.remove(new KeyValue(endpointId, packetId)) == null || succeeded) return;
        MainActivity.emitError(activity, "Un message n'a pas pu être transmis. La connexion est fermée.", endpointId);
        // Runs at once rather than being posted: kind 2 removes the connection, forgets and
        // disconnects the endpoint, and emits disconnected after the error above.
        new EndpointCleanup(activity, endpointId, token, 2).run();
    }
}
