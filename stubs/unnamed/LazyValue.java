// Stand-in for the Kotlin standard library's lazy value: made by the factory on first use.
package unnamed;

import java.util.function.Supplier;

public final class LazyValue {
    private Supplier<?> factory;
    private Object value;

    public LazyValue(Supplier<?> factory) {
        this.factory = factory;
    }

    public Object get() {
        if (factory != null) {
            value = factory.get();
            factory = null;
        }
        return value;
    }
}
