/*
 * Marks the activity active, chooses host or guest from the call's method, and starts advertising
 * or discovery with a LifecycleCallback bound to the captured generation. The resulting task goes
 * to the activity together with the callback and an error code, so the task's outcome answers the
 * original call.
 */
package unnamed;

import ch.brilevik.poker_entre_amis.MainActivity;

// Opens the session once the checks passed: the host advertises its table, the guest searches.
public final class SessionStart {
    public final MainActivity activity;
    public final long generation;
    public final ChannelCall call;
    public final String name;
    public final CallResult callback;

    public SessionStart(MainActivity activity, long generation, ChannelCall call, String name, CallResult callback) {
        this.activity = activity;
        this.generation = generation;
        this.call = call;
        this.name = name;
        this.callback = callback;
    }

    public void start() {
        activity.active = true;
        // Any method other than exactly host starts discovery.
        activity.hosting = call.method.equals("host");
        ProximityClient client = activity.client();
        LifecycleCallback listener = new LifecycleCallback(generation, activity);

        if (activity.hosting) {
            OptionsBuilder options = new OptionsBuilder(2);
            options.options.strategy = Topology.HOSTED;
            PendingTask task = client.startAdvertising(name.getBytes(Encodings.UTF_8), listener, options.build());
            // Advertising goes through attachAdvertiseTask rather than attachTask; the test
            // stopWaitsForTheAdvertiseTaskAndReplaysHost shows a stop waiting for this task.
            activity.attachAdvertiseTask(task, callback, "host_failed", new AdvertiseFailureAction(0));
        } else {
            activity.attachTask(client.startDiscovery(listener), callback, "discovery_failed", null);
        }
    }
}
