/* Stand-in for Tauri's Android runtime: a JSON array handed back to the web front end. */
package app.tauri.plugin;

import org.json.JSONArray;

public class JSArray extends JSONArray {
}
