// Stand-in for Play services' queued task listener with the executor it runs on.
package unnamed;

import java.util.concurrent.Executor;
import java.util.function.Consumer;

public final class CompletionEntry {
    public final Executor executor;
    public final Consumer<PendingTask> listener;

    public CompletionEntry(Executor executor, Consumer<PendingTask> listener) {
        this.executor = executor;
        this.listener = listener;
    }
}
