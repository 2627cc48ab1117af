// Stand-in for the Kotlin standard library's array helpers, handing on to the JDK.
package unnamed;

import java.util.Arrays;
import java.util.List;

public final class ArrayUtils {
    public static <T> List<T> asList(T[] values) {
        return Arrays.asList(values);
    }
}
