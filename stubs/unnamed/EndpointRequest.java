// Stand-in for Play services' request naming one endpoint.
package unnamed;

public final class EndpointRequest {
    public final String endpointId;

    public EndpointRequest(String endpointId, int kind) {
        this.endpointId = endpointId;
    }
}
