/*
 * Stand-in for a standard-library helper, written on the JDK: closes a closeable after a block,
 * keeping the block's own failure as the one thrown.
 */
package unnamed;

import java.io.Closeable;
import java.io.IOException;

public final class pp2 {
    public static void a(Closeable closeable, Throwable cause) throws IOException {
        if (closeable == null) return;
        if (cause == null) {
            closeable.close();
            return;
        }
        try {
            closeable.close();
        } catch (Throwable closeError) {
            cause.addSuppressed(closeError);
        }
    }
}
