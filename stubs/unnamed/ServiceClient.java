// Stand-in for Play services' API client: registers listeners and runs built calls.
package unnamed;

public class ServiceClient {
    public ListenerHandle registerListener(PayloadListener listener, String name) {
        return new ListenerHandle(listener);
    }

    public PendingTask execute(int kind, CallBuilder built) {
        return built.action.get();
    }
}
