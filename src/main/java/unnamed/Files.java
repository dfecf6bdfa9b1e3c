/*
 * Reads a whole file into memory by delegating to java.nio's Files.readAllBytes.
 */
package unnamed;

import java.io.File;
import java.io.IOException;

public final class Files {
    private Files() {
    }

    /** The whole file's bytes. */
    public static byte[] read(File file) throws IOException {
        return java.nio.file.Files.readAllBytes(file.toPath());
    }
}
