// Stand-in for the Kotlin standard library's null-safe equality, handing on to the JDK.
package unnamed;

import java.util.Objects;

public final class Equality {
    public static boolean areEqual(Object first, Object second) {
        return Objects.equals(first, second);
    }
}
