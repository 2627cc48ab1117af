package unnamed;

import ch.brilevik.poker_entre_amis.MainActivity;
import java.util.function.Consumer;

// An advertise task ended either way: it no longer holds back a pending stop.
public final class CompletionListener implements Consumer<PendingTask> {
    public final MainActivity activity;

    public CompletionListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void accept(PendingTask task) {
        activity.pendingAdvertiseTasks--;
        activity.stopIfIdle();
    }
}
