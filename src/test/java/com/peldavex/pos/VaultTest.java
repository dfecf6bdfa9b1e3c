/*
 * Saves, loads and clears a session string through vaultSave, vaultLoad and vaultClear, and checks
 * the file they leave in the no-backup directory. Each test registers the Keystore provider afresh
 * and builds a new activity and plug-in. The helpers assert success, so a failed save or load
 * stops the test at once. The last test damages the file or deletes the key and expects loading to
 * reject with VAULT_UNREADABLE.
 */
package com.peldavex.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VaultTest {

    private DevicePlugin plugin;
    private File file;

    @Before
    public void setUp() {
        Host.keystore();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin = new DevicePlugin(activity);
        // The file name and location the tests expect the plug-in to write to.
        file = new File(activity.getNoBackupFilesDir(), "session.v1.bin");
    }

    private void save(String blob) {
        assertNull(Host.call(plugin::vaultSave, "{\"blob\": \"" + blob + "\"}").code());
    }

    private Object load() throws Exception {
        Host.Outcome outcome = Host.call(plugin::vaultLoad, "{}");
        assertNull(outcome.message(), outcome.code());
        // Returns the resolved blob field, which is JSONObject.NULL when nothing is saved.
        return outcome.data().get("blob");
    }

    private void assertUnreadable(String message) {
        Host.Outcome outcome = Host.call(plugin::vaultLoad, "{}");
        assertEquals("VAULT_UNREADABLE", outcome.code());
        assertTrue(outcome.message(), outcome.message().contains(message));
    }

    @Test
    public void savedSessionLoadsBackAndTheNextSaveReplacesIt() throws Exception {
        save("session one");
        assertEquals("session one", load());
        save("abcde");
        assertEquals("abcde", load());

        byte[] data = Files.readAllBytes(file.toPath());
        // Saving the five characters of "abcde" is expected to leave a 34-byte file whose first
        // byte is 1, with no .tmp file left beside it.
        assertEquals(34, data.length);
        assertEquals(1, data[0]);
        assertFalse(new File(file.getPath() + ".tmp").exists());
    }

    @Test
    public void clearDeletesTheSessionAndNoFileMeansNone() throws Exception {
        assertEquals(JSONObject.NULL, load());
        assertNull(Host.call(plugin::vaultClear, "{}").code());

        save("abcde");
        assertNull(Host.call(plugin::vaultClear, "{}").code());
        assertFalse(file.exists());
        assertEquals(JSONObject.NULL, load());
    }

    @Test
    public void tamperedFileWrongVersionAndLostKeyAreUnreadable() throws Exception {
        save("abcde");
        byte[] data = Files.readAllBytes(file.toPath());
        // Flipping a single bit of byte 20 must make decryption fail.
        data[20] ^= 1;
        Files.write(file.toPath(), data);
        assertUnreadable("could not be decrypted");

        save("abcde");
        data = Files.readAllBytes(file.toPath());
        // Changing the first byte to 2 is rejected with the same message.
        data[0] = 2;
        Files.write(file.toPath(), data);
        assertUnreadable("could not be decrypted");

        save("abcde");
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // Deleting the key entry leaves the file in place, but loading must report that the key is
        // gone.
        store.deleteEntry("peldavex-session-v1");
        assertUnreadable("the session key is gone");
    }
}
