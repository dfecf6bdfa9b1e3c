/*
 * Exposes Android device access to a Tauri web front end as plugin commands. It lists paired
 * Bluetooth and attached USB printers, sends raw base64-decoded bytes to one of them, and keeps a
 * session string encrypted on disk under an Android Keystore AES key. Every command hands its work
 * to one of two single-thread executors through submit. Print and listing jobs therefore run one
 * at a time on one thread, and vault reads, writes and deletes run one at a time on another. Each
 * task settles its Invoke itself, and submit turns anything thrown into a rejection: NotSent means
 * no byte reached the printer, anything else is a device error.
 */
package com.peldavex.pos;

import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.view.WindowManager;
import android.webkit.WebView;

import app.tauri.annotation.Command;
import app.tauri.annotation.TauriPlugin;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSArray;
import app.tauri.plugin.JSObject;
import app.tauri.plugin.Plugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

import unnamed.BulkOut;
import unnamed.Compat;
import unnamed.Files;
import unnamed.Logs;
import unnamed.SocketHolder;
import unnamed.StrongBoxSupport;
import unnamed.Task;

/**
 * Holds no per-job state in fields: each print builds and closes its own socket or USB connection,
 * so only the two executors and the activity are shared between commands.
 */
@TauriPlugin
public final class DevicePlugin extends Plugin {

    /**
     * Request code sent with the BLUETOOTH_CONNECT permission request from listPrinters.
     */
    public static final int BLUETOOTH_REQUEST = 7301;
    /**
     * Bluetooth writes go out in slices of this size; 2500 bytes become writes of 1024, 1024 and
     * 452.
     */
    public static final int BT_CHUNK = 1024;
    /**
     * GCM IV length the vault file format reserves after its version byte; vaultSave refuses to
     * write any other length and vaultLoad reads exactly this many.
     */
    public static final int IV_BYTES = 12;
    public static final String KEYSTORE = "AndroidKeyStore";
    /**
     * Alias of the single AES key in the Android Keystore; if the key under it disappears, an
     * existing vault file can no longer be decrypted.
     */
    public static final String KEY_ALIAS = "peldavex-session-v1";
    public static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * Upper bound for one USB bulk transfer; 40000 bytes take transfers of 16384, 16384 and 7232
     * when each is accepted whole.
     */
    public static final int USB_CHUNK = 16384;
    /**
     * Broadcast action for the USB permission PendingIntent, addressed to this app's own package.
     */
    public static final String USB_PERMISSION = "com.peldavex.pos.USB_PERMISSION";
    /**
     * Vault file name inside the no-backup files directory; vaultSave first writes the same name
     * with .tmp appended.
     */
    public static final String VAULT_FILE = "session.v1.bin";
    /**
     * First byte of every vault file; vaultLoad rejects files starting with any other value.
     */
    public static final byte VAULT_VERSION = 1;

    /** Serial Port Profile service UUID used for RFCOMM printers. */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /** Bonded devices of these major classes are never listed as printers. */
    private static final Set<Integer> EXCLUDED_BT_CLASSES = new LinkedHashSet<>(Arrays.asList(
        BluetoothClass.Device.Major.AUDIO_VIDEO,
        BluetoothClass.Device.Major.PHONE,
        BluetoothClass.Device.Major.COMPUTER,
        BluetoothClass.Device.Major.WEARABLE));

    /**
     * Host activity, used for system services, UI-thread work, permission requests and the
     * no-backup directory.
     */
    private final Activity activity;

    /** Vault work runs on its own single thread, off the Tauri command thread. */
    private final ExecutorService vaultIo = Executors.newSingleThreadExecutor();

    /** Transient I/O (printing, listing) on a single background thread. */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    public DevicePlugin(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public void load(WebView webView) {
        // Window flags may only be changed from the UI thread, so the keep-screen-on flag is
        // posted there instead of being set on the calling thread.
        activity.runOnUiThread(
            () -> activity.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            )
        );
    }

    @Command
    public final void listPrinters(Invoke invoke) {
        background(invoke, () -> {
            JSArray printers = new JSArray();

            // Stays off when permission is held but the adapter is missing or disabled.
            String bt = "off";
            if (!hasBluetoothPermission()) {
                bt = "requested";
                // The request is only queued on the UI thread; this listing still finishes without
                // Bluetooth devices, so the caller has to list again after the user answers.
                activity.runOnUiThread(() -> Compat.requestPermission(activity,
                    new String[] { "android.permission.BLUETOOTH_CONNECT" }, BLUETOOTH_REQUEST));
            } else {
                Object btManager = activity.getSystemService(Context.BLUETOOTH_SERVICE);
                BluetoothAdapter adapter = btManager instanceof BluetoothManager
                    ? ((BluetoothManager) btManager).getAdapter() : null;
                if (adapter != null && adapter.isEnabled()) {
                    bt = "granted";
                    for (BluetoothDevice device : adapter.getBondedDevices()) {
                        BluetoothClass cls = device.getBluetoothClass();
                        // A device reporting no class gives a null major, which the set never
                        // contains, so such devices are listed rather than dropped.
                        Integer major = cls != null ? cls.getMajorDeviceClass() : null;
                        if (!EXCLUDED_BT_CLASSES.contains(major)) {
                            // The device name is the label when known, otherwise the address
                            // itself.
                            printers.put(new JSObject()
                                .put("address", "bt://" + device.getAddress())
                                .put("label", device.getName() != null
                                    ? device.getName() : device.getAddress()));
                        }
                    }
                }
            }

            // Enumerating USB devices needs no runtime permission, so this runs whatever the
            // Bluetooth state; a device is offered only when bulkOut finds an endpoint writeUsb
            // can use.
            UsbManager usb = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
            for (UsbDevice device : usb.getDeviceList().values()) {
                if (bulkOut(device) != null) {
                    printers.put(new JSObject()
                        .put("address", String.format("usb://%04x:%04x",
                            device.getVendorId(), device.getProductId()))
                        .put("label", device.getProductName() != null
                            ? device.getProductName()
                            : String.format("USB %04x:%04x",
                                device.getVendorId(), device.getProductId())));
                }
            }

            // The Bluetooth state tells an empty list apart from a missing
            // permission or a disabled adapter.
            invoke.resolve(new JSObject().put("printers", printers).put("bluetooth", bt));
            return null;
        });
    }

    /**
     * Sends decoded bytes to a paired Bluetooth printer over an RFCOMM socket within the client's
     * timeout. Failures up to a connected output stream are NotSent; failures after that reject
     * with PRINT_INTERRUPTED and the count already written, because part of the job may have
     * printed.
     */
    @Command
    public final void writeBluetooth(Invoke invoke) {
        background(invoke, () -> {
            try {
                final BluetoothWriteArgs args;
                try {
                    // A failure building the arguments is reported as NotSent since nothing has
                    // been sent yet.
                    args = invoke.parseArgs(BluetoothWriteArgs.class);
                } catch (Throwable e) {
                    throw new NotSent("Bluetooth print request invalid: "
                        + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()));
                }

                final byte[] bytes;
                final BluetoothDevice printer;
                final BluetoothAdapter adapter;
                try {
                    // Decoding happens before any device work, so malformed base64 fails as not
                    // usable without opening a socket.
                    bytes = Base64.decode(args.getData(), Base64.DEFAULT);
                    if (!hasBluetoothPermission()) {
                        throw new NotSent("Bluetooth permission not granted");
                    }
                    Object btManager = activity.getSystemService(Context.BLUETOOTH_SERVICE);
                    adapter = btManager instanceof BluetoothManager
                        ? ((BluetoothManager) btManager).getAdapter() : null;
                    if (adapter == null || !adapter.isEnabled()) {
                        throw new NotSent("Bluetooth is off");
                    }
                    // getRemoteDevice throws for a malformed address, which the catch below turns
                    // into NotSent.
                    printer = adapter.getRemoteDevice(args.getAddress());
                } catch (NotSent e) {
                    // NotSent passes through untouched so its own message is not wrapped in the
                    // generic prefix below.
                    throw e;
                } catch (Throwable e) {
                    throw new NotSent("Bluetooth printer not usable: "
                        + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()));
                }

                // Watchdog: at the client's deadline, mark the job aborted and
                // close the socket so a blocked connect or write fails.
                SocketHolder holder = new SocketHolder();
                // Read after the write to tell a timeout from a normal finish; only the watchdog
                // thread sets it, hence atomic.
                AtomicBoolean aborted = new AtomicBoolean(false);
                // A fresh scheduler per job; shutdownNow in the finally cancels the pending close
                // when the job ends first.
                ScheduledExecutorService watchdog = Executors.newSingleThreadScheduledExecutor();
                watchdog.schedule(() -> {
                    aborted.set(true);
                    try {
                        // holder.socket is null until the socket is created, so a deadline reached
                        // before that only sets the flag.
                        if (holder.socket != null) holder.socket.close();
                    } catch (Throwable ignored) {
                    }
                }, args.getTimeoutMs(), TimeUnit.MILLISECONDS);

                BluetoothSocket socket = null;
                int written = 0;
                try {
                    OutputStream out;
                    try {
                        // Discovery is cancelled first because an ongoing scan slows RFCOMM
                        // connects.
                        adapter.cancelDiscovery();
                        socket = printer.createRfcommSocketToServiceRecord(SPP_UUID);
                        // Published to the watchdog before connect, so an expired deadline can
                        // close the socket and make a hanging connect throw.
                        holder.socket = socket;
                        socket.connect();
                        out = socket.getOutputStream();
                    } catch (Throwable e) {
                        // Any failure before the first byte counts as not sent.
                        throw new NotSent("Bluetooth printer not reachable: "
                            + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()));
                    }
                    try {
                        // written counts bytes handed to the stream and feeds the partial-progress
                        // message if a write throws.
                        while (written < bytes.length) {
                            int count = Math.min(BT_CHUNK, bytes.length - written);
                            out.write(bytes, written, count);
                            written += count;
                        }
                        out.flush();
                        // flush() returns once the bytes reach the socket buffer;
                        // give the printer time to drain them before closing,
                        // at most 8 s.
                        Thread.sleep(Math.min(8000L, bytes.length / 8 + 300L));
                    } catch (Throwable e) {
                        // Also reached when the watchdog closes the socket mid-write; written may
                        // then be below the total.
                        invoke.reject("Bluetooth connection lost after " + written
                            + " of " + bytes.length + " bytes", "PRINT_INTERRUPTED");
                        return null;
                    }
                    // A deadline that passed while the printer drained still counts as a failure,
                    // even though every byte was written.
                    if (aborted.get()) {
                        invoke.reject("Bluetooth job timed out after writing "
                            + bytes.length + " bytes", "PRINT_INTERRUPTED");
                    } else {
                        invoke.resolve();
                    }
                } finally {
                    watchdog.shutdownNow();
                    try {
                        if (socket != null) socket.close();
                    } catch (Throwable ignored) {
                    }
                }
                return null;
            } catch (Throwable undeclared) {
                // rethrow lets any checked exception leave the task undeclared, so submit maps it
                // to a rejection.
                throw rethrow(undeclared);
            }
        });
    }

    /**
     * Sends decoded bytes to the attached USB device whose vendor and product ids match the
     * arguments, through the endpoint bulkOut picks. Setup failures, including a missing
     * permission, are NotSent; the transfer loop then rejects on its own, using the number of
     * bytes already accepted to pick the error code.
     */
    @Command
    public final void writeUsb(Invoke invoke) {
        background(invoke, () -> {
            try {
                final UsbWriteArgs args;
                try {
                    args = invoke.parseArgs(UsbWriteArgs.class);
                } catch (Throwable e) {
                    throw new NotSent("USB print request invalid: "
                        + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()));
                }

                final UsbJob job;
                try {
                    byte[] bytes = Base64.decode(args.getData(), Base64.DEFAULT);
                    UsbManager usb = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
                    UsbDevice device = null;
                    // With two identical printers attached, the first one the manager lists is
                    // used.
                    for (UsbDevice candidate : usb.getDeviceList().values()) {
                        if (candidate.getVendorId() == args.getVendorId()
                            && candidate.getProductId() == args.getProductId()) {
                            device = candidate;
                            break;
                        }
                    }
                    if (device == null) {
                        throw new NotSent("USB printer not attached");
                    }
                    if (!usb.hasPermission(device)) {
                        // Android 12 and later require an explicit mutability flag on
                        // PendingIntents, and the permission result is delivered by filling in
                        // this intent, hence mutable.
                        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                            ? PendingIntent.FLAG_MUTABLE : 0;
                        PendingIntent intent = PendingIntent.getBroadcast(activity, 0,
                            new Intent(USB_PERMISSION).setPackage(activity.getPackageName()), flags);
                        final UsbDevice target = device;
                        activity.runOnUiThread(() -> usb.requestPermission(target, intent));
                        // The job does not wait for the answer: after queuing the system dialog it
                        // fails as NotSent, and the client must send again once the user has
                        // granted access.
                        throw new NotSent("USB permission requested");
                    }
                    BulkOut endpoint = bulkOut(device);
                    if (endpoint == null) {
                        throw new NotSent("the USB device has no printer endpoint");
                    }
                    UsbDeviceConnection connection = usb.openDevice(device);
                    if (connection == null) {
                        throw new NotSent("the USB printer could not be opened");
                    }
                    // An exception from claimInterface is treated like a false result; the force
                    // flag detaches a kernel driver holding the interface.
                    boolean claimed;
                    try {
                        claimed = connection.claimInterface(endpoint.iface, true);
                    } catch (Throwable e) {
                        claimed = false;
                    }
                    if (!claimed) {
                        // The connection is closed here because UsbJob, which the finally below
                        // cleans up, does not exist yet.
                        connection.close();
                        throw new NotSent("the USB printer interface could not be claimed");
                    }
                    job = new UsbJob(bytes, endpoint.iface,
                        endpoint.endpoint, connection);
                } catch (NotSent e) {
                    throw e;
                } catch (Throwable e) {
                    throw new NotSent("USB printer not usable: "
                        + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()));
                }
                try {
                    int sent = 0;
                    // The client's deadline is the timeout of every bulk transfer.
                    int timeout = (int) Math.min(args.getTimeoutMs(), Integer.MAX_VALUE);
                    while (sent < job.bytes.length) {
                        int count = Math.min(USB_CHUNK, job.bytes.length - sent);
                        int transferred;
                        try {
                            // bulkTransfer returns how many bytes it accepted from offset sent; a
                            // short count is not an error and the loop sends the remainder next.
                            transferred = job.connection.bulkTransfer(
                                job.endpoint, job.bytes, sent, count, timeout
                            );
                        } catch (Throwable e) {
                            invoke.reject("USB transfer failed after " + sent
                                + " of " + job.bytes.length + " bytes", "PRINT_INTERRUPTED");
                            return null;
                        }
                        // Zero or a negative result ends the job; with nothing yet accepted the
                        // printer counts as unavailable rather than interrupted.
                        if (transferred <= 0) {
                            invoke.reject("USB transfer failed after " + sent
                                + " of " + job.bytes.length + " bytes",
                                sent == 0 ? "PRINTER_UNAVAILABLE" : "PRINT_INTERRUPTED");
                            return null;
                        }
                        sent += transferred;
                    }
                    invoke.resolve();
                } finally {
                    try {
                        // The interface is released before the connection is closed, each in its
                        // own try so one failure cannot skip the other.
                        job.connection.releaseInterface(job.iface);
                    } catch (Throwable ignored) {
                    }
                    try {
                        job.connection.close();
                    } catch (Throwable ignored) {
                    }
                }
                return null;
            } catch (Throwable undeclared) {
                throw rethrow(undeclared);
            }
        });
    }

    /**
     * Encrypts the blob as UTF-8 with AES-GCM under the Keystore key, creating the key on first
     * use. It then replaces the vault file with the version byte, the 12-byte IV and the
     * ciphertext with its 128-bit tag. A 5-byte blob yields a 1 + 12 + 5 + 16 = 34-byte file.
     */
    @Command
    public final void vaultSave(Invoke invoke) {
        vault(invoke, () -> {
            try {
                VaultSaveArgs args = invoke.parseArgs(VaultSaveArgs.class);
                SecretKey key = vaultKey(true);
                if (key == null) {
                    Logs.error("no Keystore key");
                    return null;
                }
                Cipher cipher = Cipher.getInstance(TRANSFORMATION);
                // No IV is passed: the key requires randomized encryption, so the provider picks a
                // fresh IV, which getIV then reads back for the file.
                cipher.init(Cipher.ENCRYPT_MODE, key);
                byte[] ciphertext = cipher.doFinal(
                    args.getBlob().getBytes(StandardCharsets.UTF_8)
                );
                byte[] iv = cipher.getIV();
                if (iv.length != IV_BYTES) {
                    Logs.error("unexpected IV size");
                    return null; // the file format assumes 12-byte IVs
                }
                File dir = activity.getNoBackupFilesDir();
                // Writing to a temporary file first means a crash mid-write leaves the previous
                // vault intact.
                File temp = new File(dir, VAULT_FILE + ".tmp");
                try (FileOutputStream out = new FileOutputStream(temp)) {
                    out.write(VAULT_VERSION);
                    out.write(iv);
                    out.write(ciphertext);
                    out.getFD().sync(); // the rename must never outrun the data
                }
                // renameTo puts the new file in place of the old one in one step within the same
                // directory.
                if (!temp.renameTo(getVaultFile())) {
                    Logs.error("the session file could not be replaced");
                    return null;
                }
                invoke.resolve();
                return null;
            } catch (Throwable undeclared) {
                throw rethrow(undeclared);
            }
        });
    }

    /**
     * Resolves blob as JSON null when no vault file exists. It rejects with VAULT_UNREADABLE when
     * the key is missing, the header is wrong or decryption fails.
     */
    @Command
    public final void vaultLoad(Invoke invoke) {
        vault(invoke, () -> {
            File file = getVaultFile();
            if (!file.exists()) {
                invoke.resolve(new JSObject().put("blob", JSONObject.NULL));
                return null;
            }
            // Loading never creates a key, since a new key could not open the existing file
            // anyway.
            SecretKey key = vaultKey(false);
            if (key == null) {
                invoke.reject("the session key is gone (app data restored or Keystore reset)",
                    "VAULT_UNREADABLE");
                return null;
            }
            try {
                byte[] data = Files.read(file);
                // The file must hold more than the 13 header bytes; a file of exactly 13 has no
                // ciphertext at all.
                if (data.length <= 1 + IV_BYTES || data[0] != VAULT_VERSION) {
                    throw new IllegalArgumentException("unknown vault format");
                }
                Cipher cipher = Cipher.getInstance(TRANSFORMATION);
                cipher.init(
                    Cipher.DECRYPT_MODE, key,
                    new GCMParameterSpec(128, data, 1, IV_BYTES)
                );
                // doFinal checks the GCM tag before returning, so a corrupted file or a different
                // key throws and ends up as VAULT_UNREADABLE instead of wrong text.
                byte[] plaintext = cipher.doFinal(data, 1 + IV_BYTES, data.length - 1 - IV_BYTES);
                invoke.resolve(new JSObject().put(
                    "blob",
                    new String(Objects.requireNonNull(plaintext), StandardCharsets.UTF_8))
                );
            } catch (Exception e) {
                invoke.reject("the session could not be decrypted: " + e.getClass().getSimpleName(),
                    "VAULT_UNREADABLE");
            }
            return null;
        });
    }

    /**
     * An absent file counts as cleared and resolves; because clearing runs on the vault thread, it
     * cannot overlap a save or load.
     */
    @Command
    public final void vaultClear(Invoke invoke) {
        vault(invoke, () -> {
            File file = getVaultFile();
            if (file.exists() && !file.delete()) {
                Logs.error("the session file could not be deleted");
                return null;
            }
            invoke.resolve();
            return null;
        });
    }

    /**
     * Every vault command goes through this one thread, so the temporary file and rename in
     * vaultSave never race another vault command.
     */
    private void vault(Invoke invoke, Task task) {
        submit(vaultIo, invoke, task);
    }

    /**
     * Printing and listing share one thread, so a listing waits until a running print job,
     * including its drain pause, has finished.
     */
    private void background(Invoke invoke, Task task) {
        submit(io, invoke, task);
    }

    /** Runs the task and rejects the invoke with its error; failures while rejecting are dropped. */
    private void submit(Executor executor, Invoke invoke, Task task) {
        // Tasks settle the invoke themselves, and only a thrown error reaches the code below. A
        // NotSent becomes PRINTER_UNAVAILABLE and anything else DEVICE_ERROR, with the class name
        // as text when there is no message.
        executor.execute(() -> {
            try {
                task.run();
            } catch (Throwable e) {
                String message = e.getMessage();
                if (e instanceof NotSent) {
                    try {
                        invoke.reject(message != null ? message : "printer unavailable",
                            "PRINTER_UNAVAILABLE");
                    } catch (Throwable ignored) {
                    }
                } else {
                    try {
                        invoke.reject(message != null ? message : e.getClass().getSimpleName(),
                            "DEVICE_ERROR");
                    } catch (Throwable ignored) {
                    }
                }
            }
        });
    }

    /** Runs the task and ignores anything it throws. */
    private void answer(Task task) {
        try {
            task.run();
        } catch (Throwable ignored) {
        }
    }

    /** Runs the task; any failure other than NotSent becomes a NotSent prefixed with the step. */
    @SuppressWarnings("unchecked")
    private <T> T beforeSend(String step, Task task) {
        try {
            return (T) task.run();
        } catch (Throwable e) {
            if (e instanceof NotSent) {
                throw rethrow(e);
            }
            throw rethrow(new NotSent(step + ": "
                + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName())));
        }
    }

    private boolean hasBluetoothPermission() {
        // Before Android 12 there is no BLUETOOTH_CONNECT runtime permission, so older versions
        // always count as granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
            || Compat.checkSelfPermission(activity, "android.permission.BLUETOOTH_CONNECT")
                == PackageManager.PERMISSION_GRANTED;
    }

    /** The first bulk OUT endpoint of a printer-class or vendor-specific interface. */
    private BulkOut bulkOut(UsbDevice device) {
        int interfaceCount = device.getInterfaceCount();
        for (int i = 0; i < interfaceCount; i++) {
            UsbInterface iface = device.getInterface(i);
            // Interfaces are tried in index order and each one's endpoints in order, so the first
            // match wins. A null result makes writeUsb fail with no printer endpoint and
            // listPrinters leave the device out.
            if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER
                || iface.getInterfaceClass() == UsbConstants.USB_CLASS_VENDOR_SPEC) {
                int endpointCount = iface.getEndpointCount();
                for (int j = 0; j < endpointCount; j++) {
                    UsbEndpoint endpoint = iface.getEndpoint(j);
                    if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                        && endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                        return new BulkOut(iface, endpoint);
                    }
                }
            }
        }
        return null;
    }

    private File getVaultFile() {
        // The no-backup directory is excluded from automatic backup, so the vault file stays on
        // this device with its Keystore key.
        return new File(activity.getNoBackupFilesDir(), VAULT_FILE);
    }

    private SecretKey vaultKey(boolean create) {
        try {
            KeyStore store = KeyStore.getInstance(KEYSTORE);
            // AndroidKeyStore must be loaded, with a null parameter, before keys can be read.
            store.load(null);
            Key existing = store.getKey(KEY_ALIAS, null);
            if (existing instanceof SecretKey) {
                return (SecretKey) existing;
            }
            // vaultLoad passes false, so only vaultSave can create the key.
            if (!create) {
                return null;
            }
            KeyGenerator generator =
                KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE);
            try {
                // StrongBox (the dedicated security chip) only on Android 9+.
                generator.init(vaultKeySpec(true));
                return generator.generateKey();
            } catch (Exception strongBoxUnavailable) {
                generator.init(vaultKeySpec(false));
                return generator.generateKey();
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Builds the spec both attempts use: a 256-bit AES key under the alias for GCM without
     * padding, which only encrypts with an IV it chooses itself.
     */
    private static KeyGenParameterSpec vaultKeySpec(boolean strongBox) {
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setRandomizedEncryptionRequired(true);
        if (strongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            StrongBoxSupport.enable(builder);
        }
        return builder.build();
    }

    /** Throws any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call, so the compiler accepts a checked
        // throwable here. The declared return value lets callers write throw rethrow(e) and end
        // their branch, though the method always throws.
        throw (T) thrown;
    }

    /** A print job failed before any byte reached the printer. */
    public static final class NotSent extends Exception {
        /**
         * The message becomes the rejection text in submit.
         */
        public NotSent(String message) {
            super(message);
        }
    }

    /**
     * Carries the decoded bytes and the opened connection with its claimed interface from the
     * setup block to the transfer loop, whose finally releases and closes them.
     */
    public static final class UsbJob {
        public final byte[] bytes;
        public final UsbInterface iface;
        public final UsbEndpoint endpoint;
        public final UsbDeviceConnection connection;

        public UsbJob(byte[] bytes, UsbInterface iface, UsbEndpoint endpoint, UsbDeviceConnection connection) {
            this.bytes = bytes;
            this.iface = iface;
            this.endpoint = endpoint;
            this.connection = connection;
        }

        @Override
        public final boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o instanceof UsbJob) {
                UsbJob job = (UsbJob) o;
                return bytes.equals(job.bytes) && Objects.equals(iface, job.iface)
                    && Objects.equals(endpoint, job.endpoint) && connection.equals(job.connection);
            }
            return false;
        }

        @Override
        public final int hashCode() {
            int result = Arrays.hashCode(bytes) * 31;
            result = (iface.hashCode() + result) * 31;
            result = (endpoint.hashCode() + result) * 31;
            return connection.hashCode() + result;
        }

        @Override
        public final String toString() {
            // The string contains every byte of the job, so its length grows with the print data.
            return "UsbJob(bytes=" + Arrays.toString(bytes) + ", iface=" + iface
                + ", endpoint=" + endpoint + ", connection=" + connection + ")";
        }
    }

}
