/*
 * Stand-in for a standard-library helper, written on the JDK.
 */
package unnamed;

public final class StringMatcher {
    public static boolean startsWith(String text, String prefix, boolean ignoreCase) {
        return text.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
    }
}
