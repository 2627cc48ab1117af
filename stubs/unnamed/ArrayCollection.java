// Stand-in for the Kotlin standard library's collection view of an array.
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;

public final class ArrayCollection<T> extends ArrayList<T> {
    public ArrayCollection(int flags, T[] values) {
        super(Arrays.asList(values));
    }
}
