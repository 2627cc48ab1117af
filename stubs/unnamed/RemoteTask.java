// Stand-in for Play services' remote call that rejects a connection.
package unnamed;

import java.util.function.Supplier;

/**
 * Each get call asks the client to reject the request's endpoint.
 */
public final class RemoteTask implements Supplier<PendingTask> {
    private final ProximityClient client;
    private final EndpointRequest request;

    public RemoteTask(ServiceClient client, EndpointRequest request, int kind, boolean flag) {
        this.client = (ProximityClient) client;
        this.request = request;
    }

    @Override
    public PendingTask get() {
        return client.rejectConnection(request.endpointId);
    }
}
