package unnamed;

import android.bluetooth.BluetoothSocket;

/** Hands a print job's socket from the job thread to its watchdog thread. */
public final class SocketHolder {
    public volatile BluetoothSocket socket;
}
