// Stand-in for the Kotlin standard library's pair.
package unnamed;

import java.util.Objects;

/**
 * Lacks the toString of Kotlin's Pair, which prints as (first, second).
 */
public final class KeyValue {
    public final Object first;
    public final Object second;

    public KeyValue(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof KeyValue && Objects.equals(first, ((KeyValue) other).first)
                && Objects.equals(second, ((KeyValue) other).second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }
}
