/*
 * Replays a file of JSON lines against a real DevicePlugin on a Robolectric device and prints each
 * command's outcome. It first builds the device: the Keystore provider, a Bluetooth adapter with
 * three bonded devices, a USB printer and a USB keypad. Then it loads the plug-in on a WebView and
 * idles the main looper. Each non-blank line either grants a permission or names an @Command
 * method, which is found by reflection and called through Host.call with the line's args. For the
 * two write commands, a Host.Printer reads the bytes the plug-in sends, and they are printed after
 * the call settles.
 */
package com.peldavex.pos;

import static android.bluetooth.BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET;
import static android.bluetooth.BluetoothClass.Device.Major.IMAGING;
import static android.hardware.usb.UsbConstants.USB_CLASS_HID;
import static android.hardware.usb.UsbConstants.USB_CLASS_PRINTER;
import static android.hardware.usb.UsbConstants.USB_DIR_IN;
import static android.hardware.usb.UsbConstants.USB_DIR_OUT;
import static android.hardware.usb.UsbConstants.USB_ENDPOINT_XFER_BULK;
import static android.hardware.usb.UsbConstants.USB_ENDPOINT_XFER_INT;
import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import app.tauri.annotation.Command;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Objects;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: a host that does Tauri's part and no more, on a device played by Robolectric. It loads
 * the real DevicePlugin and routes each JSON line of the file named by -Dcommands to the @Command
 * method of that name. Run: mvn -q test -Dtest=DeviceHostExample -Dcommands=examples/commands.jsonl
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceHostExample {

    @Test
    public void run() throws Exception {
        // The file path comes from the commands system property; when it is missing,
        // requireNonNull fails with a message showing how to pass it.
        Path commands = Path.of(Objects.requireNonNull(System.getProperty("commands"), "-Dcommands=FILE"));

        // The device: its Keystore, a paired printer among other devices, a USB printer and a keypad.
        Host.keystore();
        // Host.keystore runs first, so the AndroidKeyStore provider is registered before any vault
        // command in the file runs.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Kept in a variable because each writeBluetooth line sets up its reader on this device's
        // socket.
        BluetoothDevice printer = Host.bonded("00:11:22:33:44:55", "Receipt printer", IMAGING);
        // The adapter is on, and the bonded set mixes the printer with a headset and with a device
        // that has neither name nor class, so listPrinters shows which ones it keeps.
        Host.bluetooth(activity, true, printer,
            Host.bonded("00:11:22:33:44:77", "Headset", AUDIO_VIDEO_WEARABLE_HEADSET),
            Host.bonded("00:11:22:33:44:66", null, null));
        // Attached with permitted set to false, so writeUsb finds the device without permission
        // until a {"grant":"usb"} line re-adds it as permitted.
        UsbDevice usbPrinter = Host.usb(activity, "/dev/bus/usb/001/002", 0x04b8, 0x0e15, "Receipt USB",
            USB_CLASS_PRINTER, USB_DIR_OUT | 1, USB_ENDPOINT_XFER_BULK, false);
        // A HID keypad with only an interrupt IN endpoint, attached alongside the printer.
        Host.usb(activity, "/dev/bus/usb/001/003", 0x1a2b, 0x000d, "Keypad", USB_CLASS_HID,
            USB_DIR_IN | 1, USB_ENDPOINT_XFER_INT, false);

        // Tauri: create and load the plug-in.
        DevicePlugin plugin = new DevicePlugin(activity);
        plugin.load(new WebView(activity));
        // Idling runs the work that load posted to the main thread, so the screen flag printed
        // next reflects it.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("screen kept on: "
            + ((activity.getWindow().getAttributes().flags & FLAG_KEEP_SCREEN_ON) != 0));

        for (String line : Files.readAllLines(commands)) {
            if (line.isBlank()) {
                continue;
            }
            JSONObject entry = new JSONObject(line);
            // optString yields an empty string when the line has no grant key, so command lines
            // fall through to the lookup below.
            String grant = entry.optString("grant");
            if (grant.equals("bluetooth")) {
                shadowOf(activity.getApplication()).grantPermissions("android.permission.BLUETOOTH_CONNECT");
            } else if (grant.equals("usb")) {
                // The same UsbDevice is added again, this time with permission set to true.
                shadowOf(activity.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(usbPrinter, true);
            }
            if (!grant.isEmpty()) {
                System.out.println("user granted " + grant);
                // A grant line runs no command.
                continue;
            }

            String name = entry.getString("command");
            // getMethods lists only public methods, inherited ones included; the filter keeps
            // those with this name that carry @Command, and the first match wins.
            Method method = Arrays.stream(DevicePlugin.class.getMethods())
                .filter(m -> m.getName().equals(name) && m.isAnnotationPresent(Command.class))
                .findFirst().orElse(null);
            if (method == null) {
                System.out.println(name + " is unknown");
                continue;
            }
            JSONObject args = entry.optJSONObject("args");
            // The reader is sized to the decoded length of the data field, so it stops once the
            // whole job has arrived.
            int count = Base64.decode(args != null ? args.optString("data") : "", Base64.DEFAULT).length;
            // Only the two write commands get a printer; every other command passes null, so
            // Host.call has no reader to stop.
            Host.Printer received = name.equals("writeBluetooth") ? Host.bluetoothPrinter(printer, count)
                : name.equals("writeUsb") ? Host.usbPrinter(count) : null;
            // Host.call takes a Consumer<Invoke>, which cannot throw checked exceptions, so
            // reflection failures are rethrown unchecked; this includes an
            // InvocationTargetException wrapping an exception thrown by the command.
            Host.Outcome outcome = Host.call(invoke -> {
                try {
                    // invoke is the Invoke that Host.call built from the line's args, or from "{}"
                    // when the line has none.
                    method.invoke(plugin, invoke);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }, args != null ? args.toString() : "{}", received);
            // A null code means the call resolved; otherwise the rejection's code and message are
            // shown.
            System.out.println(outcome.code() == null ? name + " resolved " + outcome.data()
                : name + " rejected " + outcome.code() + ": " + outcome.message());
            // The bytes are read only after the call settles; on a resolve, Host.call has already
            // waited up to 5 s for the reader to drain.
            if (received != null) {
                byte[] bytes = received.received();
                // The bytes are decoded as UTF-8 with newlines escaped, so each report stays on
                // one line.
                System.out.println("  printer received " + bytes.length + " bytes: "
                    + new String(bytes, StandardCharsets.UTF_8).replace("\n", "\\n"));
            }
        }
    }
}
