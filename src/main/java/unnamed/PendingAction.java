package unnamed;

// An action run later: a replayed call, or the clean-up after a failed task.
public interface PendingAction extends Runnable {
    @Override
    void run();
}
