// Stand-in for Play services' builder of a call that a client executes.
package unnamed;

import java.util.function.Supplier;

public final class CallBuilder {
    public Supplier<PendingTask> action;
    public int methodKey;

    public static CallBuilder create() {
        return new CallBuilder();
    }

    public CallBuilder build() {
        return this;
    }
}
