/*
 * Stand-in for Tauri's Android runtime: one call of a command, holding its JSON arguments, settled
 * once by the plug-in with resolve or reject, and handing the outcome to the host's listener.
 */
package app.tauri.plugin;

import com.fasterxml.jackson.databind.ObjectMapper;

public class Invoke {

    /** Receives the outcome: the resolved object, or else the rejection's code and message. */
    public interface Listener {
        void settled(JSObject data, String code, String message);
    }

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String args;
    private final Listener listener;

    public Invoke(String args, Listener listener) {
        this.args = args;
        this.listener = listener;
    }

    public <T> T parseArgs(Class<T> type) throws Exception {
        return MAPPER.readValue(args, type);
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject data) {
        listener.settled(data, null, null);
    }

    public void reject(String message, String code) {
        listener.settled(null, code, message);
    }
}
