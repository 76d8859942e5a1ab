/*
 * Stand-in for the support library's permission helpers, handing on to the platform's own calls.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;

public final class PermissionHelper {
    public static int checkPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
