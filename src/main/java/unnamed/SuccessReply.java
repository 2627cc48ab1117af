/*
 * Answers the call with success and a null result, whatever value the task produced.
 */
package unnamed;

import java.util.function.Consumer;

// Answers a call whose task succeeded.
public final class SuccessReply implements Consumer<Object> {
    public final CallResult callback;

    public SuccessReply(CallResult callback) {
        this.callback = callback;
    }

    @Override
    public void accept(Object result) {
        callback.success(null);
    }
}
