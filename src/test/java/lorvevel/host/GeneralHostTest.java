/*
 * Exercises hosts that DeviceManager opens over SPP and GATT against an EarbudsDevice answering
 * from a ReplyTable, and drives a TxScheduler directly in one case. Every link gets a
 * HostStateListener that turns callbacks into strings in the shared events list. The helpers poll
 * that list until a wanted entry appears. Commands are wrapped as TxData under the one locker key
 * "test" and scheduled on the host. The frames the device recorded and the packets the
 * HostDataListener received are then compared byte for byte. The failure tests only check which
 * code reaches onHostError, or that a disconnect is still reported.
 */
package lorvevel.host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.os.Looper;

import app.manager.DeviceManager;
import app.packet2.Command;
import earbuds.EarbudsDevice;
import earbuds.ReplyTable;
import transport.BleTransport;
import transport.ClassicTransport;
import tx.Priority;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * A GeneralHost opened the way DeviceManager opens it, against the earbuds stand-in. As Connector
 * does, the state listener asks the manager for isLinked once the link is connected.
 */
@RunWith(RobolectricTestRunner.class)
public class GeneralHostTest {
    /**
     * Every single-link test attaches the device and opens the host at this one address, so the
     * shadowed remote device and its GATT objects are shared across the steps of a test.
     */
    private static final String ADDRESS = "00:11:22:33:AA:BB";
    // Read NV key 0x1002 answers four characters; 0x0CD6 answers in two pieces, cut inside the
    // header, and echoes request byte 6.
    private static final String TABLE = "0A00 02 10 = 05 5B len 00 0A 04 00 4C 56 2D 31\n"
            + "0CD6 = 05 5B | len D6 0C 00 req[6] 64\n";

    private DeviceManager manager;
    /**
     * Listener callbacks append here while the test thread polls it, and the GATT tests see
     * entries without running the main looper, so the list must tolerate writes from other
     * threads.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        // The permission is granted and the adapter enabled before DeviceManager is built; the
        // failure tests undo one or the other afterwards to make a link fail.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        manager = new DeviceManager(app);
    }

    /**
     * The address is a parameter because one test opens three links at different addresses, and
     * each link's connect callback must ask isLinked about its own address.
     */
    private HashMap<String, HostStateListener> listeners(String address) {
        HashMap<String, HostStateListener> listeners = new HashMap<>();
        listeners.put("test", new HostStateListener() {
            @Override public void onHostConnected() {
                manager.isLinked(address);
                events.add("connected");
            }
            @Override public void onHostInitialized() { events.add("initialized"); }
            @Override public void onHostWaitingConnectable() { }
            @Override public void onHostDisconnected() { events.add("disconnected"); }
            // Tests match the exact text, e.g. "error 2002", so the format here and in the waits
            // must agree.
            @Override public void onHostError(int code) { events.add("error " + code); }
        });
        return listeners;
    }

    /**
     * Wraps the command's raw frame at High priority; all TxData here share the locker key "test",
     * which is also the key commandsAndReplies cancels.
     */
    private static TxScheduler.TxData txData(Command command) {
        return txData(Priority.High, command.getRaw());
    }

    private static TxScheduler.TxData txData(Priority priority, byte[] data) {
        return new TxScheduler.TxData() {
            @Override public String getLockerKey() { return "test"; }
            @Override public Priority getPriority() { return priority; }
            @Override public byte[] getData() { return data; }
        };
    }

    /**
     * Each turn runs 5 ms of the paused main looper, so posted callbacks and delays advance, then
     * sleeps 5 ms of real time for background threads. The test fails with "timed out" once 10 s
     * of wall-clock time pass.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            Thread.sleep(5);
        }
    }

    /**
     * Waits up to 10 s without running the main looper, so a GATT link's next request, which it
     * posts there, does not start meanwhile.
     */
    private static void awaitOffLooper(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /**
     * Tokens must be separated by exactly one space, since a double space gives an empty token and
     * parseInt throws. Each value is parsed base 16 and narrowed, so "E8" becomes 232 and then the
     * byte -24.
     */
    private static byte[] hex(String text) {
        String[] parts = text.split(" ");
        byte[] bytes = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            bytes[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return bytes;
    }

    /**
     * Two commands go out through the scheduler; each frame reaches the device, and each reply,
     * the second one split over two reads, reaches the HostDataListener whole.
     */
    private void commandsAndReplies(AbstractHost host, EarbudsDevice buds) throws InterruptedException {
        // The listener is registered and the commands are scheduled only after onHostInitialized
        // has been recorded.
        waitFor(() -> events.contains("initialized"));
        List<byte[]> replies = new CopyOnWriteArrayList<>();
        host.registerHostListener("test", new HostDataListener() {
            @Override
            public boolean onHostPacketReceived(byte[] packet) {
                replies.add(packet);
                // Each reply cancels whatever the scheduler still holds under "test", the locker
                // key of both commands.
                host.cancelSchedule("test");
                return true;
            }

            @Override
            public void onHostScheduleTimeout(TxScheduler.TxData packet) {
            }
        });
        Command readName = new Command((byte) 0x5A, 0x0A00, hex("02 10 E8 03"));
        Command battery = new Command((byte) 0x5A, 0x0CD6, hex("01"));
        host.scheduleCommand(txData(readName));
        host.scheduleCommand(txData(battery));

        waitFor(() -> replies.size() == 2);
        assertArrayEquals(hex("05 5A 06 00 00 0A 02 10 E8 03"), buds.getFrames().get(0));
        assertArrayEquals(hex("05 5A 03 00 D6 0C 01"), buds.getFrames().get(1));
        // The table's "len" becomes the count of bytes after it: 00 0A plus six bytes gives 08 00.
        // In the second reply, req[6] copies byte 6 of the request frame 05 5A 03 00 D6 0C 01,
        // which is 01.
        assertArrayEquals(hex("05 5B 08 00 00 0A 04 00 4C 56 2D 31"), replies.get(0));
        assertArrayEquals(hex("05 5B 05 00 D6 0C 00 01 64"), replies.get(1));
    }

    @Test
    public void sppCommandReachesTheDeviceAndItsRepliesReachTheListener() throws Exception {
        // Both transport tests share commandsAndReplies; only the transport handed to
        // DeviceManager differs.
        EarbudsDevice buds = new EarbudsDevice(ReplyTable.parse(TABLE));
        buds.attach(ADDRESS);
        AbstractHost host = manager.connectClassic(new ClassicTransport(ADDRESS), listeners(ADDRESS));
        commandsAndReplies(host, buds);
    }

    @Test
    public void gattCommandReachesTheDeviceAndItsRepliesReachTheListener() throws Exception {
        EarbudsDevice buds = new EarbudsDevice(ReplyTable.parse(TABLE));
        buds.attach(ADDRESS);
        AbstractHost host = manager.connectBle(new BleTransport(ADDRESS), listeners(ADDRESS));
        commandsAndReplies(host, buds);
    }

    @Test
    public void linksThatCannotOpenReportTheirErrorCodes() throws Exception {
        // Adapter off: the SPP link cannot open (2002).
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // The adapter is disabled just before this connect and enabled again once the error
        // arrives, so the later links in this test can open.
        manager.connectClassic(new ClassicTransport("00:11:22:33:AA:01"), listeners("00:11:22:33:AA:01"));
        waitFor(() -> events.contains("error 2002"));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        // Connect refused: the socket fails (2004), the GATT link reports the stack's status.
        EarbudsDevice buds = new EarbudsDevice(new ReplyTable());
        // The same refusing device, attached a second time at a new address, also serves the GATT
        // attempt, so both transports meet a refused connection.
        buds.refuseConnections();
        buds.attach("00:11:22:33:AA:02");
        manager.connectClassic(new ClassicTransport("00:11:22:33:AA:02"), listeners("00:11:22:33:AA:02"));
        waitFor(() -> events.contains("error 2004"));

        buds.attach("00:11:22:33:AA:03");
        manager.connectBle(new BleTransport("00:11:22:33:AA:03"), listeners("00:11:22:33:AA:03"));
        // The GATT link passes on the stack's own status, BluetoothGatt.GATT_FAILURE, rather than
        // a code of the link's own.
        waitFor(() -> events.contains("error " + BluetoothGatt.GATT_FAILURE));
    }

    /**
     * Six High commands go out while a Middle one waits, so the Middle one is due next; the link
     * then drops and the scheduler is cleared. A High command sent after that still goes out.
     */
    @Test
    public void aHighCommandAfterTheSchedulerIsClearedGoesOut() {
        // No wait follows any submit or clear, so sendBytes must be reached synchronously from
        // those calls on the test thread.
        List<byte[]> sent = new CopyOnWriteArrayList<>();
        TxScheduler scheduler = new TxScheduler(RuntimeEnvironment.getApplication(), new TxScheduler.TxSender() {
            @Override public void sendBytes(byte[] data) { sent.add(data); }
            @Override public void onTxTimeout(TxScheduler.TxData data) { }
        });
        // Byte 0 goes out at once. Byte 1 at Middle waits behind it, and the loop's High commands
        // then keep going out ahead of it.
        scheduler.submit(txData(Priority.High, new byte[]{0}));
        scheduler.submit(txData(Priority.Middle, new byte[]{1}));
        // Each High command of the same locker frees the slot that the one before it holds.
        for (byte i = 2; i <= 7; i++) {
            scheduler.submit(txData(Priority.High, new byte[]{i}));
        }
        // Clearing drops the waiting Middle command (byte 1), so it is never sent.
        scheduler.clear();
        scheduler.submit(txData(Priority.High, new byte[]{8}));
        // Also stops the timeout that the last command holds the slot with.
        scheduler.clear();
        // Sent are 0, then 2 through 7, then 8: eight frames with byte 8 last at index 7. Byte 1
        // never appears.
        assertEquals(8, sent.size());
        assertArrayEquals(new byte[]{8}, sent.get(7));
    }

    /**
     * The GATT link drops after the host asked for its init, while the init's requests still wait
     * behind the connect: the host hears of the disconnect.
     */
    @Test
    public void aGattLinkThatDropsWhileInitializingReportsTheDisconnect() throws Exception {
        EarbudsDevice buds = new EarbudsDevice(ReplyTable.parse(TABLE));
        buds.attach(ADDRESS);
        manager.connectBle(new BleTransport(ADDRESS), listeners(ADDRESS));
        // "connected" is recorded without running the main looper, so this wait sees it before any
        // looper-posted request runs.
        awaitOffLooper(() -> events.contains("connected"));
        // Time for the state machine to start the init.
        Thread.sleep(200);
        // The newest BluetoothGatt in the device's shadow is the one this connect opened;
        // notifying a disconnection on it is the drop under test.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        shadowOf(gatts.get(gatts.size() - 1)).notifyDisconnection(ADDRESS);
        awaitOffLooper(() -> events.contains("disconnected"));
        // Runs what the link posted to the main looper during the test once the disconnect has
        // been heard.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Without the Bluetooth connect permission the GATT connect throws: the link reports 3021, and
     * the host still takes the disconnect asked for after it.
     */
    @Test
    public void aGattConnectThatThrowsReportsItsErrorAndTheHostStillDisconnects() throws Exception {
        // Both the denied permission and the shadow's throwing mode are set before the connect, so
        // the GATT connect call throws.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).setShouldThrowSecurityExceptions(true);
        manager.connectBle(new BleTransport(ADDRESS), listeners(ADDRESS));
        waitFor(() -> events.contains("error 3021"));
        // The disconnect is asked for after the error, and the test requires it still ends in
        // onHostDisconnected.
        manager.disconnect(ADDRESS);
        waitFor(() -> events.contains("disconnected"));
    }
}
