// Stand-in for Play services' handle on a registered listener.
package unnamed;

public final class ListenerHandle {
    public final PayloadListener listener;

    public ListenerHandle(PayloadListener listener) {
        this.listener = listener;
    }
}
