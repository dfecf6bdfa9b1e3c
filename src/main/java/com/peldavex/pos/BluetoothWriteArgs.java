package com.peldavex.pos;

/** Arguments of writeBluetooth: the printer's address, the base64 bytes and the deadline. */
public final class BluetoothWriteArgs {
    private String address;
    private String data;
    private long timeoutMs;

    public String getAddress() {
        return address;
    }

    public String getData() {
        return data;
    }

    public long getTimeoutMs() {
        return timeoutMs;
    }
}
