package unnamed;

import ch.brilevik.poker_entre_amis.MainActivity;

// A host or discover call that arrived while a stop was pending, replayed once it ends.
public final class DeferredCall implements PendingAction {
    public final MainActivity activity;
    public final ChannelCall call;
    public final CallResult callback;

    public DeferredCall(MainActivity activity, ChannelCall call, CallResult callback) {
        this.activity = activity;
        this.call = call;
        this.callback = callback;
    }

    @Override
    public void run() {
        activity.handleCall(call, callback);
    }
}
