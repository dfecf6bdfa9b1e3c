/*
 * Forwards runtime permission requests and permission checks directly to the Activity and Context
 * methods of the same names, adding no logic of its own.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;

/** Runtime permission calls. */
public final class Compat {
    private Compat() {
    }

    public static void requestPermission(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
