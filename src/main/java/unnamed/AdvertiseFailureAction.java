package unnamed;

// Runs after a failed advertise task; the failure answer itself is FailureListener's.
public final class AdvertiseFailureAction implements PendingAction {
    public AdvertiseFailureAction(int kind) {
    }

    @Override
    public void run() {
    }
}
