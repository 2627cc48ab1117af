package unnamed;

// Runs after a failed advertise task; the failure answer itself is FailureListener's.
public final class AdvertiseFailureAction implements PendingAction {
    public final int kind;

    public AdvertiseFailureAction(int kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
    }
}
