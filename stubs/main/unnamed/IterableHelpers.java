/*
 * Stand-in for a standard-library helper, written on the JDK.
 */
package unnamed;

public final class IterableHelpers {
    public static boolean contains(Iterable<?> iterable, Object element) {
        for (Object item : iterable) {
            if (ObjectChecks.areEqual(item, element)) return true;
        }
        return false;
    }
}
