/*
 * Drives listPrinters, writeBluetooth and writeUsb through Host.call on a Robolectric activity. It
 * checks what the calls resolve with, which codes and messages they reject with, and which bytes
 * reach the printer. setUp gives each test a fresh activity, a fresh plug-in and a bonded device
 * named Receipts, but it grants no Bluetooth permission and configures no adapter, so each test
 * sets up what it needs. The write tests pair the call with a Host.Printer reader, so the bytes
 * sent can be compared with the bytes given.
 */
package com.peldavex.pos;

import static android.bluetooth.BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET;
import static android.bluetooth.BluetoothClass.Device.Major.IMAGING;
import static android.hardware.usb.UsbConstants.USB_CLASS_PRINTER;
import static android.hardware.usb.UsbConstants.USB_CLASS_VENDOR_SPEC;
import static android.hardware.usb.UsbConstants.USB_DIR_IN;
import static android.hardware.usb.UsbConstants.USB_DIR_OUT;
import static android.hardware.usb.UsbConstants.USB_ENDPOINT_XFER_BULK;
import static android.hardware.usb.UsbConstants.USB_ENDPOINT_XFER_INT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import java.io.IOException;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class PrintersTest {

    private static final String CONNECT = "android.permission.BLUETOOTH_CONNECT";
    private static final String ADDRESS = "00:11:22:33:44:55";

    private Activity activity;
    private DevicePlugin plugin;
    private BluetoothDevice printer;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin = new DevicePlugin(activity);
        // The device is only visible to the plug-in once a test passes it to Host.bluetooth.
        printer = Host.bonded(ADDRESS, "Receipts", IMAGING);
    }

    private void grantBluetooth() {
        shadowOf(activity.getApplication()).grantPermissions(CONNECT);
    }

    /**
     * permitted decides whether UsbManager reports permission for this vendor 04b8, product 0e15
     * printer.
     */
    private void attachUsbPrinter(boolean permitted) {
        Host.usb(activity, "/dev/bus/usb/001/002", 0x04b8, 0x0e15, "Receipt USB", USB_CLASS_PRINTER,
            USB_DIR_OUT | 1, USB_ENDPOINT_XFER_BULK, permitted);
    }

    /**
     * The bytes follow i*31 mod 251, which repeats only every 251 bytes, so a dropped, doubled or
     * reordered chunk breaks the comparison; for example, i = 9 gives 279 % 251 = 28 and i = 10
     * gives 59.
     */
    private static byte[] bytes(int count) {
        byte[] bytes = new byte[count];
        for (int i = 0; i < count; i++) {
            bytes[i] = (byte) (i * 31 % 251);
        }
        return bytes;
    }

    /**
     * The JSON is built by hand, with the bytes as standard padded base64.
     */
    private static String bluetoothArgs(String address, byte[] data, long timeoutMs) {
        return "{\"address\": \"" + address + "\", \"data\": \"" + Base64.getEncoder().encodeToString(data)
            + "\", \"timeoutMs\": " + timeoutMs + "}";
    }

    /**
     * USB arguments always carry a 5000 ms deadline.
     */
    private static String usbArgs(int vendorId, int productId, byte[] data) {
        return "{\"vendorId\": " + vendorId + ", \"productId\": " + productId + ", \"data\": \""
            + Base64.getEncoder().encodeToString(data) + "\", \"timeoutMs\": 5000}";
    }

    /** The listing's printers as "address label", and "bluetooth STATE". */
    private Set<String> list() throws Exception {
        JSONObject result = Host.call(plugin::listPrinters, "{}").data();
        Set<String> seen = new HashSet<>();
        JSONArray printers = result.getJSONArray("printers");
        for (int i = 0; i < printers.length(); i++) {
            JSONObject entry = printers.getJSONObject(i);
            // Each printer is reduced to "address label", so the set comparison ignores order.
            seen.add(entry.getString("address") + " " + entry.getString("label"));
        }
        // The Bluetooth state goes into the same set, so one assertEquals checks both the printers
        // and the state.
        seen.add("bluetooth " + result.getString("bluetooth"));
        return seen;
    }

    /**
     * The code must match exactly, but the message only needs to contain the given text; passing
     * the message as the assertion text shows it on failure.
     */
    private static void assertRejected(Host.Outcome outcome, String code, String message) {
        assertEquals(outcome.message(), code, outcome.code());
        assertTrue(outcome.message(), outcome.message().contains(message));
    }

    @Test
    public void listsPrintersAndLeavesOtherDevicesOut() throws Exception {
        grantBluetooth();
        Host.bluetooth(activity, true, printer, Host.bonded("00:11:22:33:44:66", null, null),
            Host.bonded("00:11:22:33:44:77", "Headset", AUDIO_VIDEO_WEARABLE_HEADSET));
        // Not permitted, yet still expected in the listing, so listing does not depend on USB
        // permission.
        attachUsbPrinter(false);
        // A vendor-specific interface with no product name but a bulk OUT endpoint is still
        // expected in the listing.
        Host.usb(activity, "/dev/bus/usb/001/003", 0x1a2b, 0x000c, null, USB_CLASS_VENDOR_SPEC,
            USB_DIR_OUT | 2, USB_ENDPOINT_XFER_BULK, false);
        // This interrupt-only device and the next IN-only device are expected to be left out.
        Host.usb(activity, "/dev/bus/usb/001/004", 0x1a2b, 0x000d, "Interrupt only", USB_CLASS_PRINTER,
            USB_DIR_OUT | 3, USB_ENDPOINT_XFER_INT, false);
        Host.usb(activity, "/dev/bus/usb/001/005", 0x1a2b, 0x000e, "In only", USB_CLASS_PRINTER,
            USB_DIR_IN | 4, USB_ENDPOINT_XFER_BULK, false);

        // The expectations are: a device without a name is labelled with its address; a USB device
        // without a product name is labelled "USB vvvv:pppp"; USB ids appear as four lowercase hex
        // digits; the headset is left out.
        assertEquals(Set.of("bt://" + ADDRESS + " Receipts", "bt://00:11:22:33:44:66 00:11:22:33:44:66",
            "usb://04b8:0e15 Receipt USB", "usb://1a2b:000c USB 1a2b:000c", "bluetooth granted"), list());
    }

    @Test
    public void bluetoothStateTellsAMissingPermissionFromAnAdapterThatIsOff() throws Exception {
        Host.bluetooth(activity, true, printer);
        attachUsbPrinter(false);
        // Without the grant, the Bluetooth printer is missing from the listing and the state reads
        // "requested".
        assertEquals(Set.of("usb://04b8:0e15 Receipt USB", "bluetooth requested"), list());
        // Idling first lets the permission request posted to the main thread happen before the
        // last request is read.
        shadowOf(Looper.getMainLooper()).idle();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The test expects request code 7301, asking only for BLUETOOTH_CONNECT.
        assertEquals(7301, request.requestCode);
        assertArrayEquals(new String[] { CONNECT }, request.requestedPermissions);

        grantBluetooth();
        // With the permission granted but the adapter off, the state reads "off" and the printer
        // is still omitted.
        Host.bluetooth(activity, false, printer);
        assertEquals(Set.of("usb://04b8:0e15 Receipt USB", "bluetooth off"), list());
    }

    @Test
    public void bluetoothPrintReachesTheSocketWholeAndInOrder() throws Exception {
        grantBluetooth();
        Host.bluetooth(activity, true, printer);
        byte[] data = bytes(2500);
        // The reader is created before the call and reads exactly 2500 bytes from the socket's
        // sink.
        Host.Printer received = Host.bluetoothPrinter(printer, data.length);

        // On resolve, Host.call joins the reader before returning, so received() below sees
        // everything that was sent.
        Host.Outcome outcome = Host.call(plugin::writeBluetooth, bluetoothArgs(ADDRESS, data, 5000), received);
        assertNull(outcome.message(), outcome.code());
        assertArrayEquals(data, received.received());
    }

    @Test
    public void bluetoothPrinterThatCannotBeReachedIsUnavailable() throws Exception {
        Host.bluetooth(activity, true, printer);
        // Without the grant, the call is rejected before any socket is used.
        assertRejected(Host.call(plugin::writeBluetooth, bluetoothArgs(ADDRESS, bytes(10), 5000)),
            "PRINTER_UNAVAILABLE", "permission not granted");

        grantBluetooth();
        // A malformed address is rejected as "not usable".
        assertRejected(Host.call(plugin::writeBluetooth, bluetoothArgs("not an address", bytes(10), 5000)),
            "PRINTER_UNAVAILABLE", "not usable");

        // After reset, the next socket created for the printer is fresh, and it is set to fail its
        // connect with an IOException whose text is expected in the rejection.
        ShadowBluetoothDevice.reset();
        BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(null);
        shadowOf(socket).setConnectException(new IOException("refused"));
        socket.close();
        assertRejected(Host.call(plugin::writeBluetooth, bluetoothArgs(ADDRESS, bytes(10), 5000)),
            "PRINTER_UNAVAILABLE", "not reachable: refused");
    }

    @Test
    public void bluetoothDeadlineDuringTheDrainInterruptsThePrint() throws Exception {
        grantBluetooth();
        Host.bluetooth(activity, true, printer);
        byte[] data = bytes(2500);
        Host.Printer received = Host.bluetoothPrinter(printer, data.length);

        // With a 300 ms deadline, the test expects all 2500 bytes written yet a PRINT_INTERRUPTED
        // rejection, with the deadline falling during the drain; on rejection, Host.call
        // interrupts the reader without waiting.
        assertRejected(Host.call(plugin::writeBluetooth, bluetoothArgs(ADDRESS, data, 300), received),
            "PRINT_INTERRUPTED", "timed out after writing 2500 bytes");
    }

    @Test
    public void usbPrintReachesTheConnectionWholeInTransfersOfAtMost16384() throws Exception {
        attachUsbPrinter(true);
        byte[] data = bytes(40000);
        // usbPrinter also clears the static claimed connection and the TRANSFERS list, so earlier
        // tests leave nothing behind.
        Host.Printer received = Host.usbPrinter(data.length);

        Host.Outcome outcome = Host.call(plugin::writeUsb, usbArgs(0x04b8, 0x0e15, data), received);
        assertNull(outcome.message(), outcome.code());
        assertArrayEquals(data, received.received());
        // 40000 bytes go out in transfers of at most 16384: 16384 + 16384 = 32768, which leaves
        // 7232 for the last one.
        assertEquals(List.of(16384, 16384, 7232), Host.RecordingUsbConnection.TRANSFERS);
    }

    @Test
    public void usbPrinterNotAttachedOrNotPermittedIsUnavailable() throws Exception {
        attachUsbPrinter(false);
        // TRANSFERS is static and no usbPrinter call clears it here, so it is cleared by hand.
        Host.RecordingUsbConnection.TRANSFERS.clear();
        // Product 0e16 matches no attached device.
        assertRejected(Host.call(plugin::writeUsb, usbArgs(0x04b8, 0x0e16, bytes(10))),
            "PRINTER_UNAVAILABLE", "USB printer not attached");
        // The right ids, but no permission, so the call is rejected and a permission request is
        // reported.
        assertRejected(Host.call(plugin::writeUsb, usbArgs(0x04b8, 0x0e15, bytes(10))),
            "PRINTER_UNAVAILABLE", "USB permission requested");
        // Neither refused call reached bulkTransfer.
        assertEquals(List.of(), Host.RecordingUsbConnection.TRANSFERS);
    }
}
