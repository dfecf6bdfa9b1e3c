package com.peldavex.pos;

/** Arguments of vaultSave: the session string to keep. */
public final class VaultSaveArgs {
    private String blob;

    public String getBlob() {
        return blob;
    }
}
