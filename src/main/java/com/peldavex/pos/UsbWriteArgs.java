package com.peldavex.pos;

/** Arguments of writeUsb: the device's vendor and product ids, the base64 bytes and the deadline. */
public final class UsbWriteArgs {
    private int vendorId;
    private int productId;
    private String data;
    private long timeoutMs;

    public int getVendorId() {
        return vendorId;
    }

    public int getProductId() {
        return productId;
    }

    public String getData() {
        return data;
    }

    public long getTimeoutMs() {
        return timeoutMs;
    }
}
