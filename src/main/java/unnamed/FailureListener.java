/*
 * Answers a failed task's call with its error code and the activity's message for that code, with
 * null details. Before that it runs the optional clean-up action, but only while the activity's
 * request generation still equals the one captured.
 */
package unnamed;

import ch.brilevik.poker_entre_amis.MainActivity;
import java.util.function.Consumer;

// What a task calls on failure: runs the clean-up while the session still holds, then answers.
public final class FailureListener implements Consumer<Exception> {
    public final long generation;
    public final MainActivity activity;
    public final PendingAction after;
    public final CallResult callback;
    public final String code;

    public FailureListener(long generation, MainActivity activity, PendingAction after, CallResult callback, String code) {
        this.generation = generation;
        this.activity = activity;
        this.after = after;
        this.callback = callback;
        this.code = code;
    }

    @Override
    public void accept(Exception exception) {
        // Once the generation has moved on, the clean-up is skipped, but the call is still
        // answered.
        if (after != null && activity.requestGeneration == generation) {
            after.run();
        }
        callback.error(code, MainActivity.errorMessage(code), null);
    }
}
