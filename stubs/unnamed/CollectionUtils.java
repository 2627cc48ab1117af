// Stand-in for the Kotlin standard library's collection helpers, handing on to the JDK.
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class CollectionUtils {
    public static <T> List<T> toList(Collection<T> values) {
        return new ArrayList<>(values);
    }
}
