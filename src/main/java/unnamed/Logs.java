package unnamed;

import android.util.Log;

public final class Logs {
    private Logs() {
    }

    /** Logs the failure and throws it, so that submit rejects the command with its text. */
    public static void error(String message) {
        Log.e("DevicePlugin", message);
        throw new IllegalStateException(message);
    }
}
