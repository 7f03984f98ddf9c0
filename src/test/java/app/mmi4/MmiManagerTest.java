/*
 * Exercises the SPP MmiManager against an EarbudsDevice that answers from a parsed ReplyTable,
 * over a classic host opened through DeviceManager. open grants BLUETOOTH_CONNECT, enables the
 * default adapter and attaches the buds before connecting, then waits for onHostInitialized before
 * creating the manager on that host. The Recorder listener writes every callback into events as
 * short text. waitFor advances the Robolectric main looper while polling. The tests then check the
 * callback order, the retry counts and the exact frames the buds received.
 */
package app.mmi4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import app.manager.DeviceManager;
import earbuds.EarbudsDevice;
import earbuds.ReplyTable;
import lorvevel.host.AbstractHost;
import lorvevel.host.HostStateListener;
import transport.ClassicTransport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The AB1568 manager as AncDeviceControl drives it (stop when a stage fails), over SPP against the
 * earbuds stand-in; the listener records each callback.
 */
@RunWith(RobolectricTestRunner.class)
public class MmiManagerTest {
    private static final String ADDRESS = "00:11:22:33:AA:68";
    /**
     * Static so that tags stay unique across test instances in one process.
     */
    private static int listeners = 0;

    private final List<String> events = new CopyOnWriteArrayList<>();
    private EarbudsDevice buds;

    private MmiManager open(String table) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The permission and the enabled adapter are set before DeviceManager is built and
        // connectClassic is called.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        DeviceManager deviceManager = new DeviceManager(app);
        buds = new EarbudsDevice(ReplyTable.parse(table));
        // The buds are attached at ADDRESS before connectClassic, which is given a transport for
        // that same address.
        buds.attach(ADDRESS);
        HashMap<String, HostStateListener> hostListeners = new HashMap<>();
        hostListeners.put("test", new HostStateListener() {
            @Override public void onHostConnected() { deviceManager.isLinked(ADDRESS); }
            // "initialized" is always the first event, which is why the later list assertions
            // begin with it.
            @Override public void onHostInitialized() { events.add("initialized"); }
            @Override public void onHostWaitingConnectable() { }
            @Override public void onHostDisconnected() { }
            @Override public void onHostError(int code) { }
        });
        AbstractHost host = deviceManager.connectClassic(new ClassicTransport(ADDRESS), hostListeners);
        waitFor(() -> events.contains("initialized"));
        // The manager is built only after initialisation, on the host's own device.
        MmiManager manager = new MmiManager(ADDRESS, host, host.getDevice());
        // The listener manager is one per process; each test registers under a tag of its own.
        manager.addListener("test" + (++listeners), new Recorder());
        // With stop-when-fail on, a stage that runs out of retries ends the queue with onStopped.
        manager.setStopWhenFail(true);
        return manager;
    }

    /**
     * Polls for up to 10 seconds. Each pass idles the main looper 5 ms so that posted callbacks
     * run, then sleeps 5 ms for other threads. On timeout the failure message lists the events
     * seen so far.
     */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out: " + events, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            Thread.sleep(5);
        }
    }

    /**
     * Expects single-space-separated hex bytes. Values above 7F wrap to negative bytes, and a
     * token such as "len" would throw, so this is only used on sent frames.
     */
    private static byte[] hex(String text) {
        String[] parts = text.split(" ");
        byte[] bytes = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            bytes[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return bytes;
    }

    @Test
    public void autoPowerOffIsReadAndSet() throws Exception {
        MmiManager manager = open("2C83 01 00 = 05 5B len 83 2C 00 01 00 01 00 2C 01\n"
                + "2C84 01 00 = 05 5B len 84 2C 00 01 00\n");
        manager.queueGetAutoPowerOff();
        // The data 300 comes from the reply's last two bytes, 2C 01, read low byte first (0x012C).
        waitFor(() -> events.contains("autoPowerOff 1 300"));
        // Ten minutes, as AncDeviceControl passes them: 600 s.
        manager.queueSetAutoPowerOff(true, 600);
        waitFor(() -> events.contains("autoPowerOffSet 0"));
        // 04 00 is the length of the four bytes after the header.
        assertArrayEquals(hex("05 5A 04 00 83 2C 01 00"), buds.getFrames().get(0));
        // 600 = 0x0258, sent low byte first as 58 02; the frame length 08 counts the eight bytes
        // after the header.
        assertArrayEquals(hex("05 5A 08 00 84 2C 01 00 01 00 58 02"), buds.getFrames().get(1));
    }

    @Test
    public void sidetoneStateAndLevelAreRead() throws Exception {
        MmiManager manager = open("2C83 05 00 = 05 5B len 83 2C 00 05 00 01\n"
                + "2C83 06 00 = 05 5B len 83 2C 00 06 00 2C 01\n");
        // Both reads are queued at once; the assertion shows they run in order, the level read
        // only after the status read's success.
        manager.queueGetSidetoneState();
        manager.queueGetSidetoneLevel();
        waitFor(() -> events.contains("level 300"));
        assertEquals(Arrays.asList("initialized", "status 1", "success MmiStageGetSidetoneStatus", "level 300"),
                events.subList(0, 4));
    }

    @Test
    public void inEarDetectionIsReadAndSet() throws Exception {
        MmiManager manager = open("2C83 02 00 = 05 5B len 83 2C 00 02 00 01\n"
                + "2C84 02 00 = 05 5B len 84 2C 00 02 00\n");
        manager.queueGetAutoPlayPause();
        waitFor(() -> events.contains("inEar 1"));
        manager.queueSetAutoPlayPause(false);
        waitFor(() -> events.contains("inEar 0"));
        // Frame 0 is the read, so frame 1 is the set. Its last byte 00 carries the false, and the
        // length 05 counts five bytes.
        assertArrayEquals(hex("05 5A 05 00 84 2C 02 00 00"), buds.getFrames().get(1));
    }

    /**
     * Two notifications come while the touch read waits for its reply: module 6 is the sidetone
     * level, any other module goes on as progress 200 + module.
     */
    @Test
    public void notificationsReachTheListenerWhileAStageWaits() throws Exception {
        // The reply entry holds three frames separated by ";": two notifications and then the real
        // reply. Level 12 comes from 0C 00, and progress 208 is 200 + module 8 with status 1.
        MmiManager manager = open("2C83 03 00 = 05 5C len 82 2C 06 00 00 0C 00 ; 05 5C len 82 2C 08 00 01 ;"
                + " 05 5B len 83 2C 00 03 00 01\n");
        manager.queueGetTouch();
        waitFor(() -> events.contains("touch 1"));
        // containsAll is used because the notifications' order relative to "touch 1" is not
        // asserted.
        assertTrue(events.toString(), events.containsAll(Arrays.asList("level 12", "progress 208 1")));
    }

    /**
     * A reply that answers another module (in-ear, 2) is not the auto power off answer: the stage
     * asks again, and after its retries the queue stops.
     */
    @Test
    public void replyForAnotherModuleIsNotTheAnswer() throws Exception {
        // The request asks about module 01 00 but the reply names module 02, so the stage never
        // accepts it.
        MmiManager manager = open("2C83 01 00 = 05 5B len 83 2C 00 02 00 01 00 2C 01\n");
        manager.queueGetAutoPowerOff();
        waitFor(() -> events.contains("stopped MmiStageGetAutoPowerOffStatus"));
        // No callback besides the stop reaches the listener: the wrong-module reply produces
        // neither a status nor a success.
        assertEquals(Arrays.asList("initialized", "stopped MmiStageGetAutoPowerOffStatus"), events);
        // Three frames: the first request plus two retries.
        assertEquals(3, buds.getFrames().size());
    }

    /**
     * A control made anew, as for the next connection, registers under the tag of the one before
     * it: the new listener gets the answers and the earlier one no longer does.
     */
    @Test
    public void listenerRegisteredAgainUnderItsTagReplacesTheEarlierOne() throws Exception {
        MmiManager manager = open("2C83 02 00 = 05 5B len 83 2C 00 02 00 01\n");
        // Registering under the current tag, without incrementing, replaces the Recorder that open
        // registered.
        manager.addListener("test" + listeners, new Recorder() {
            @Override public void onIrOnOff(byte status) { events.add("new inEar " + status); }
        });
        manager.queueGetAutoPlayPause();
        waitFor(() -> events.contains("new inEar 1"));
        // The plain "inEar 1" would come from the earlier Recorder; its absence shows that it was
        // unregistered.
        assertFalse(events.toString(), events.contains("inEar 1"));
    }

    /**
     * A reply to the ANC record read that is too short to hold a length (an error reply) fails
     * the read: it is asked again, and after its retries the queue stops.
     */
    @Test
    public void shortReplyToTheAncRecordReadFailsTheStage() throws Exception {
        // The reply payload is the single byte 01.
        MmiManager manager = open("0A00 E0 E1 = 05 5B len 00 0A 01\n");
        manager.queueReadAncNv();
        waitFor(() -> events.contains("stopped MmiStageReadAncNv"));
        assertEquals(Arrays.asList("initialized", "stopped MmiStageReadAncNv"), events);
        // As with the wrong-module reply: one send and two retries, then the stop.
        assertEquals(3, buds.getFrames().size());
    }

    /**
     * Each callback is appended as a short text. onPartnerStatusChanged is recorded as "level"
     * because these tests see the sidetone level through it.
     */
    private class Recorder implements MmiListener {
        @Override public void onPartnerStatusChanged(short status) { events.add("level " + status); }
        @Override public void onStatusChanged(byte status) { events.add("status " + status); }
        @Override public void onAdvancedPassthroughChanged(byte status) { events.add("passthrough " + status); }
        @Override public void onTouchChanged(byte status) { events.add("touch " + status); }
        @Override public void onAutoPowerOffSet(byte status) { events.add("autoPowerOffSet " + status); }
        @Override public void onAutoPowerOffStatus(byte status, int data) { events.add("autoPowerOff " + status + " " + data); }
        @Override public void OnRespSuccess(String cmdName) { events.add("success " + cmdName); }
        @Override public void onProgress(int i, int j) { events.add("progress " + i + " " + j); }
        @Override public void onIrOnOff(byte status) { events.add("inEar " + status); }
        @Override public void onData(byte[] data) { events.add("data " + data.length); }
        @Override public void onShareModeChanged(byte status) { events.add("shareModeSet " + status); }
        @Override public void onShareModeStateChanged(byte status) { events.add("shareMode " + status); }
        @Override public void onResponseTimeout() { events.add("timeout"); }
        @Override public void onStopped(String cmdName) { events.add("stopped " + cmdName); }
    }
}
