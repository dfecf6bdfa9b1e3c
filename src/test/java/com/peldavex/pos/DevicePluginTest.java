/*
 * Checks that DevicePlugin.load, when called off the UI thread, leaves FLAG_KEEP_SCREEN_ON unset
 * until the main looper runs, and that the flag is set after that.
 */
package com.peldavex.pos;

import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DevicePluginTest {

    @Test
    public void loadKeepsTheScreenOnFromTheUiThread() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DevicePlugin plugin = new DevicePlugin(activity);
        WebView webView = new WebView(activity);
        // A plain thread plays Tauri's caller, away from the main thread.
        Thread tauri = new Thread(() -> plugin.load(webView));
        tauri.start();
        tauri.join();
        // join has returned, so load is done, yet the flag is still clear because the change waits
        // on the main looper.
        assertEquals(0, activity.getWindow().getAttributes().flags & FLAG_KEEP_SCREEN_ON);

        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(0, activity.getWindow().getAttributes().flags & FLAG_KEEP_SCREEN_ON);
    }
}
