/*
 * Stand-in for a standard-library helper, written on the JDK.
 */
package unnamed;

import java.util.Objects;

public final class ObjectChecks {
    public static boolean areEqual(Object first, Object second) {
        return Objects.equals(first, second);
    }
}
