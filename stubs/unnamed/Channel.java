// Stand-in for the cross-platform UI engine's channel: the UI side invokes calls on it or listens to
// its events, and the native side answers through the handler or listener it set.
package unnamed;

public final class Channel {
    public interface CallHandler {
        void onCall(ChannelCall call, CallResult result);
    }

    public interface StreamListener {
        void onListen(EventOutput events);
    }

    private CallHandler handler;
    private StreamListener listener;

    public void setHandler(CallHandler handler) {
        this.handler = handler;
    }

    public void setListener(StreamListener listener) {
        this.listener = listener;
    }

    public void invoke(ChannelCall call, CallResult result) {
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onCall(call, result);
        }
    }

    // The output handed to the listener goes quiet once that listener is replaced or removed.
    public void listen(EventOutput events) {
        StreamListener current = listener;
        if (current != null) {
            current.onListen(event -> {
                if (listener == current) events.success(event);
            });
        }
    }
}
