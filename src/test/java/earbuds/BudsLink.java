/*
 * Builds one connected test link. It grants BLUETOOTH_CONNECT, enables the shadow adapter, makes a
 * DeviceManager, attaches an EarbudsDevice that answers from the given reply table at a fresh
 * address, and starts a BLE connection. The connection's listener calls isLinked on connect and
 * records initialization. Tests then use the public host and buds fields, call awaitInitialized
 * before relying on the host, and use waitFor and hex for their own polling and frame bytes.
 */
package earbuds;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import app.manager.DeviceManager;
import lorvevel.host.AbstractHost;
import lorvevel.host.HostStateListener;
import transport.BleTransport;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

/**
 * Test helper: a GATT link to the earbuds stand-in, opened as DeviceManager opens it for the
 * controls. The host is returned at once; the managers register on it before it initializes.
 */
public class BudsLink {
    /**
     * The counter is shared by every BudsLink in the JVM: the first link's address ends in 01, the
     * second in 02.
     */
    private static int links;
    /** Each link its own address, so that no reply reaches an earlier test's host. */
    public final String address = String.format("00:11:22:33:AA:%02X", ++links);
    public final EarbudsDevice buds;
    public final AbstractHost host;
    /**
     * Written by the host callback and read by the polling loop, hence volatile.
     */
    private volatile boolean initialized;

    public BudsLink(String table) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        DeviceManager manager = new DeviceManager(app);
        buds = new EarbudsDevice(ReplyTable.parse(table));
        buds.attach(address);
        HashMap<String, HostStateListener> listeners = new HashMap<>();
        listeners.put("test", new HostStateListener() {
            @Override public void onHostConnected() { manager.isLinked(address); }
            @Override public void onHostInitialized() { initialized = true; }
            @Override public void onHostWaitingConnectable() { }
            @Override public void onHostDisconnected() { }
            @Override public void onHostError(int code) { }
        });
        host = manager.connectBle(new BleTransport(address), listeners);
    }

    public void awaitInitialized() throws InterruptedException {
        waitFor(() -> initialized);
    }

    /** Waits up to 10 s, running the main looper meanwhile (the stages post their retries there). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // The condition is checked before the deadline, so a condition that is already true
            // never fails. Once 10 s pass with it still false, the assertion fails the test.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idleFor advances the main looper's clock by 5 ms and runs whatever comes due. The
            // real sleep gives other threads time to reply.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            Thread.sleep(5);
        }
    }

    public static byte[] hex(String text) {
        // Expects single spaces. "05 5B" gives {0x05, 0x5B}, and values above 7F wrap to negative
        // bytes ("FF" gives -1). A double space leaves an empty part, which parseInt rejects.
        String[] parts = text.split(" ");
        byte[] bytes = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            bytes[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return bytes;
    }
}
