package unnamed;

import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

/** A bulk OUT endpoint together with the interface that holds it. */
public final class BulkOut {
    public final UsbInterface iface;
    public final UsbEndpoint endpoint;

    public BulkOut(UsbInterface iface, UsbEndpoint endpoint) {
        this.iface = iface;
        this.endpoint = endpoint;
    }
}
