package unnamed;

import android.security.keystore.KeyGenParameterSpec;

public final class StrongBoxSupport {
    private StrongBoxSupport() {
    }

    /** Asks for a key kept in StrongBox, the dedicated security chip (Android 9 and later). */
    public static void enable(KeyGenParameterSpec.Builder builder) {
        builder.setIsStrongBoxBacked(true);
    }
}
