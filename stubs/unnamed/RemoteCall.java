// Stand-in for Play services' remote calls on one endpoint: 18 accepts a connection with the held
// listener, 19 sends a packet.
package unnamed;

import java.util.function.Supplier;

public final class RemoteCall implements Supplier<PendingTask> {
    private final int kind;
    private final ProximityClient client;
    private final String endpointId;
    private final Object argument;

    public RemoteCall(int kind, ServiceClient client, String endpointId, Object argument) {
        this.kind = kind;
        this.client = (ProximityClient) client;
        this.endpointId = endpointId;
        this.argument = argument;
    }

    @Override
    public PendingTask get() {
        if (kind == 18) {
            return client.acceptConnection(endpointId, ((ListenerHandle) argument).listener);
        }
        return client.sendPayload(endpointId, (Packet) argument);
    }
}
