package com.peldavex.pos;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.Security;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;

import keystore.AndroidKeyStoreProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * What the tests and the example host play around the plug-in: Tauri's side of a call, the
 * device's Keystore, and stand-in printers whose pipes a reader thread drains.
 */
final class Host {

    /** How a call settled: data when resolved, else the rejection's code and message. */
    record Outcome(JSObject data, String code, String message) {
    }

    private Host() {
    }

    /**
     * Registers the Keystore stand-in, as Android does at process start, in place of one that an
     * earlier Robolectric sandbox registered.
     */
    static void keystore() {
        Security.removeProvider(AndroidKeyStoreProvider.NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    static Outcome call(Consumer<Invoke> command, String args) {
        return call(command, args, null);
    }

    /**
     * Calls the command as Tauri does and runs the main looper until it settles. When it resolves,
     * the printer's reader first takes what was sent, before the job closes the pipe; then it stops.
     */
    static Outcome call(Consumer<Invoke> command, String args, Printer printer) {
        AtomicReference<Outcome> outcome = new AtomicReference<>();
        command.accept(new Invoke(args, (data, code, message) -> {
            if (printer != null) {
                printer.stop(code == null);
            }
            outcome.set(new Outcome(data, code, message));
        }));
        long deadline = System.currentTimeMillis() + 30_000;
        while (outcome.get() == null) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the command never settled");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        return outcome.get();
    }

    static void bluetooth(Context context, boolean on, BluetoothDevice... bonded) {
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(on);
        shadowOf(adapter).setBondedDevices(Set.of(bonded));
    }

    /** A bonded device with that name and class; null leaves either unknown. */
    static BluetoothDevice bonded(String address, String name, Integer deviceClass) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        if (deviceClass != null) {
            shadowOf(device).setBluetoothClass(new BluetoothClass(deviceClass));
        }
        return device;
    }

    /** Attaches a device with one interface of that class holding one endpoint. */
    static UsbDevice usb(Context context, String name, int vendorId, int productId, String product,
        int interfaceClass, int endpointAddress, int endpointType, boolean permitted) {
        UsbInterface iface = new UsbInterface(0, 0, null, interfaceClass, 0, 0);
        iface.setEndpoints(new Parcelable[] { new UsbEndpoint(endpointAddress, endpointType, 64, 0) });
        UsbConfiguration config = new UsbConfiguration(1, null, 0, 0);
        config.setInterfaces(new Parcelable[] { iface });
        UsbDevice device = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, null, product,
            "1.0", new UsbConfiguration[] { config }, null, false, false, false, false, false)
            .build(new IUsbSerialReader.Default());
        shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, permitted);
        return device;
    }

    /** A stand-in Bluetooth printer: a fresh socket, drained of that many bytes. */
    static Printer bluetoothPrinter(BluetoothDevice device, int count) throws Exception {
        ShadowBluetoothDevice.reset();
        var sink = shadowOf(device.createRfcommSocketToServiceRecord(null)).getOutputStreamSink();
        return new Printer(() -> sink, count);
    }

    /** A stand-in USB printer: drains that many bytes from the next connection to claim one. */
    static Printer usbPrinter(int count) {
        RecordingUsbConnection.claimed = null;
        RecordingUsbConnection.TRANSFERS.clear();
        return new Printer(() -> {
            RecordingUsbConnection connection = RecordingUsbConnection.claimed;
            return connection == null ? null : connection.getOutgoingDataStream();
        }, count);
    }

    /** Reads up to count bytes from a pipe, once it exists, on a thread of its own. */
    static final class Printer {
        private final ByteArrayOutputStream received = new ByteArrayOutputStream();
        private final Thread reader;

        Printer(Supplier<InputStream> pipe, int count) {
            reader = new Thread(() -> {
                try {
                    InputStream in;
                    while ((in = pipe.get()) == null) {
                        Thread.sleep(2);
                    }
                    byte[] buffer = new byte[count];
                    for (int n = 0, r; n < count && (r = in.read(buffer, n, count - n)) > 0; n += r) {
                        synchronized (received) {
                            received.write(buffer, n, r);
                        }
                    }
                } catch (Exception stopped) {
                    // the pipe closed or nothing came: what was read stays
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        /** Stops the reader, first letting it take all that was sent when drain is set. */
        void stop(boolean drain) {
            try {
                if (drain) {
                    reader.join(5000);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            reader.interrupt();
        }

        byte[] received() {
            synchronized (received) {
                return received.toByteArray();
            }
        }
    }

    /**
     * Robolectric's USB connection, keeping the last one whose interface was claimed so a reader
     * can find its pipe, and the length of every bulk transfer.
     */
    @Implements(UsbDeviceConnection.class)
    public static class RecordingUsbConnection extends ShadowUsbDeviceConnection {
        static volatile RecordingUsbConnection claimed;
        static final List<Integer> TRANSFERS = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected boolean claimInterface(UsbInterface iface, boolean force) {
            boolean done = super.claimInterface(iface, force);
            claimed = this;
            return done;
        }

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            TRANSFERS.add(length);
            return super.bulkTransfer(endpoint, buffer, offset, length, timeout);
        }
    }
}
