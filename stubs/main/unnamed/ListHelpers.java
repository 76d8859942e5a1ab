/*
 * Stand-in for a standard-library helper, written on the JDK.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

public final class ListHelpers {
    public static <T> List<T> listOf(T[] elements) {
        return Arrays.asList(elements);
    }
}
