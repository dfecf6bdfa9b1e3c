/* Stand-in for Tauri's Android runtime: the base class of a plug-in, made with the activity. */
package app.tauri.plugin;

import android.app.Activity;
import android.webkit.WebView;

public abstract class Plugin {

    public Plugin(Activity activity) {
    }

    /** Called by the host once the web view is there. */
    public void load(WebView webView) {
    }
}
