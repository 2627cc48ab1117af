// Stand-in for Play services' task: completes once, then runs each listener on its executor,
// listeners added after completion too.
package unnamed;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

public final class PendingTask {
    public static final class Queue extends ArrayDeque<CompletionEntry> {
        public void enqueue(CompletionEntry entry) {
            add(entry);
        }
    }

    public final Queue listenerQueue = new Queue();
    private boolean complete;
    private Exception failure;

    public PendingTask addSuccessListener(Executor executor, Consumer<Object> listener) {
        return add(executor, task -> {
            // Success listeners get null here, unlike Play services, which hands them the task's
            // result.
            if (task.failure == null) listener.accept(null);
        });
    }

    public PendingTask addFailureListener(Executor executor, Consumer<Exception> listener) {
        return add(executor, task -> {
            if (task.failure != null) listener.accept(task.failure);
        });
    }

    private PendingTask add(Executor executor, Consumer<PendingTask> listener) {
        listenerQueue.enqueue(new CompletionEntry(executor, listener));
        dispatch();
        return this;
    }

    public void complete(Exception failure) {
        if (complete) return;
        complete = true;
        this.failure = failure;
        dispatch();
    }

    public void dispatch() {
        while (complete && !listenerQueue.isEmpty()) {
            CompletionEntry entry = listenerQueue.poll();
            entry.executor.execute(() -> entry.listener.accept(this));
        }
    }
}
