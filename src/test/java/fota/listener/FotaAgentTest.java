/*
 * Drives a FotaAgent through firmware updates against an EarbudsDevice that answers each frame
 * from a reply table, then checks both the listener callbacks and the exact frames the device
 * received. connect() opens the BLE link through DeviceManager, waits for the host to initialize,
 * and only then builds and wires the agent, so every test calls it first and then calls
 * setBinPaths before startTransfer. Callbacks append strings to events and link changes to links,
 * and waitFor idles the main looper until an expected state appears. tearDown destroys the agent
 * and clears the static Command busy flag so no test inherits another's state.
 */
package fota.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import app.fota.FotaStatus2;
import app.fota.util.HexUtil;
import app.fota3.AgentCommand;
import app.manager.DeviceManager;
import app.packet2.Command;
import earbuds.EarbudsDevice;
import earbuds.ReplyTable;
import fota.model.FotaEvent;
import fota.model.FotaEvent2;
import lorvevel.host.HostStateListener;
import transport.BleTransport;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * FotaAgent driven as FotaControl drives it, against the earbuds stand-in over GATT. As Connector
 * does, the test's state listener asks the manager for isLinked whenever the link connects.
 */
@RunWith(RobolectricTestRunner.class)
public class FotaAgentTest {
    private static final String ADDRESS = "00:11:22:33:AA:BB";
    /**
     * Key under which both the extended listener and the basic listener are registered with the
     * agent.
     */
    private static final String TAG = "AB155xFotaControl";
    // The agent is the left earbud, its FOTA partition at 0x00200000 (64 KiB). Start answers with
    // a response and the notification the task waits for; state writes and the integrity check
    // (storage type 00 at [7]) with a response; erase and write echo the block.
    private static final String PARTITION = "0CD4 = 05 5B len D4 0C 00 00\n"
            + "1C00 = 05 5D len 00 1C 00 01 FF 00 00 00 00 20 00 00 00 01 00\n";
    /**
     * Reply keys write the command id as big-endian hex while frames carry it little-endian, so
     * key 0404 answers a frame whose id bytes are 04 04 and key 1C08 answers 08 1C.
     */
    private static final String FLASH = "0404 = 05 5D len 04 04 00 req[6..16]\n0402 = 05 5D len 02 04 00 req[6..16]\n";
    /**
     * TRANSFER answers every step up to the state write after the integrity check; each test
     * appends the commit key (1C02) or the relay and role-switch keys itself.
     */
    private static final String TRANSFER = PARTITION + "1C08 = 05 5B len 08 1C 00 ; 05 5D len 08 1C 00\n"
            + "1C06 = 05 5B len 06 1C 00\n" + FLASH + "1C01 = 05 5B len 01 1C 00 00\n";
    /**
     * CHANNEL (id 0x0CD4) and QUERY (id 0x1C00) open every run and still start with 0x05, since
     * the header flag only turns on with Start and the frames after it begin with 0x15.
     */
    private static final String CHANNEL = "05 5A 02 00 D4 0C";
    private static final String QUERY = "05 5A 05 00 00 1C 01 FF 00";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private DeviceManager manager;
    private FotaAgent agent;
    private EarbudsDevice buds;
    /**
     * Copy-on-write lists let callbacks append while the polling thread reads them and prints them
     * in timeout messages.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<String> links = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Permissions and an enabled shadow adapter are set before DeviceManager is built, so the
        // connection path sees Bluetooth on and permitted.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        manager = new DeviceManager(app);
    }

    @After
    public void tearDown() {
        // agent is still null when a test failed before connect created it.
        if (agent != null) {
            agent.destroy();
        }
        // The busy flag on Command is static, so it is cleared here for the next test.
        Command.setBusy(false);
    }

    /**
     * Connects to a stand-in answering from the table and makes the agent as FotaControl does.
     */
    private void connect(String address, String table) throws Exception {
        // Each call builds a new device and frame log for the given address;
        // errorStatusesEndTheUpdate relies on this to check the frames of each run on its own.
        buds = new EarbudsDevice(ReplyTable.parse(table));
        buds.attach(address);
        HashMap<String, HostStateListener> listeners = new HashMap<>();
        listeners.put("session", new HostStateListener() {
            @Override public void onHostConnected() { manager.isLinked(address); }
            @Override public void onHostInitialized() { links.add("initialized"); }
            @Override public void onHostWaitingConnectable() { }
            @Override public void onHostDisconnected() { links.add("disconnected"); }
            @Override public void onHostError(int code) { links.add("error " + code); }
        });
        // The link gets its own transport, and the agent is later given another one for the same
        // address.
        manager.connectBle(new BleTransport(address), listeners);
        waitFor(() -> links.contains("initialized"));
        // links is emptied after the initialized event, so later assertions see only the link
        // changes caused by the update.
        links.clear();
        agent = new FotaAgent(address, manager, new BleTransport(address));
        // init registers the extended listener and registerListener the basic one, both under TAG;
        // only the callbacks whose output the tests check record anything.
        agent.init(TAG, new FotaExListener() {
            @Override public void onEnableChanged(boolean isRight) { events.add("right " + isRight); }
            @Override public void onTransferCompleted() { events.add("transferred"); }
            @Override public void onPrepared() { events.add("prepared"); }
            @Override public void onFinished() { events.add("finished"); }
            @Override public void onProgress(int role, int progress) { events.add(role + ":" + progress); }
            @Override public void onError(int stage, int error) { events.add("error " + stage + " " + error); }
            @Override public void onStageChanged(int stage) { events.add("stage " + stage); }
        });
        agent.registerListener(TAG, new FotaListener() {
            @Override public void onEnableChanged(boolean isEnable) { }
            @Override public void onLog(String msg) { }
            @Override public void onWarning(String msg) { }
            @Override public void onErrorDetail(int stage, int err, String errorMsg) { }
            @Override public void onMessage(String msg) { }
            @Override public void onPacket(byte roleCode, String addr, int length) { }
            // onResponse carries one version per role, onText the model name, onReset the role
            // switch and onResult the final outcome.
            @Override public void onResponse(byte role, String text) { events.add("version " + role + " " + text); }
            @Override public void onEvent(byte role, int event) { }
            @Override public void onEventData(FotaEvent evt) { }
            @Override public void onResult(FotaEvent2 evt) { events.add("result " + evt); }
            @Override public void onText(String msg) { events.add("model " + msg); }
            @Override public void onReset() { events.add("reset"); }
            @Override public void onComplete() { }
        });
    }

    /**
     * Writes the given values as an image file in the temporary folder; the byte cast keeps the
     * low eight bits, and newFile refuses a name already used in the same test, which is why
     * errorStatusesEndTheUpdate names its images fw, fw2 and fw3.
     */
    private String image(String name, int... bytes) throws Exception {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte) bytes[i];
        }
        File file = folder.newFile(name);
        Files.write(file.toPath(), data);
        return file.getPath();
    }

    /**
     * Polls until the condition holds and fails after 10 s with both logs in the message; each
     * round advances the main looper by 50 ms so posted callbacks and timers run, then sleeps
     * briefly so background threads can move on.
     */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out: " + events + " " + links, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    /**
     * Hex text of every frame the device received, in arrival order.
     */
    private List<String> frames() {
        List<String> frames = new ArrayList<>();
        for (byte[] frame : buds.getFrames()) {
            frames.add(HexUtil.toHexString(frame));
        }
        return frames;
    }

    /**
     * Formats a stage and a status as their enum ordinals, the same form the onError recorder
     * writes, so expectations can be read by name.
     */
    private static String error(AgentCommand stage, FotaStatus2 error) {
        return "error " + stage.ordinal() + " " + error.ordinal();
    }

    @Test
    public void readsVersionsAndModelName() throws Exception {
        // The 0x0A00 reply carries filler and then the zero-padded name field; only the name
        // before the padding reaches onText as the model text asserted below.
        String name = "4C 56 2D 42 55 44 53 00 00 00 00 00 00 00 00 00 00 00 00 00";
        String filler = "00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00";
        // Keys add the first payload byte after the id, so 1C07 00 and 1C07 01 answer the two role
        // queries separately; role 0 gets a response and a notification, role 1 only a
        // notification, and both versions still arrive.
        connect(ADDRESS, "1C07 00 = 05 5B len 07 1C 00 ; 05 5D len 07 1C 00 00 04 56 31 2E 30\n"
                + "1C07 01 = 05 5D len 07 1C 00 01 04 56 31 2E 31\n"
                + "0A00 00 F5 = 05 5B len 00 0A 00 " + filler + " " + name + "\n");

        // requestDualInfo sends three frames in order, so the wait is for all three callbacks.
        agent.requestDualInfo();
        waitFor(() -> events.size() == 3);
        assertEquals(Arrays.asList("version 0 V1.0", "version 1 V1.1", "model LV-BUDS"), events);
        // Each frame is header, type 0x5A, a little-endian length counting id and payload, then
        // the little-endian id; in 05 5A 06 00 00 0A 00 F5 E8 03 the length 6 is the 2 id bytes
        // plus 4 payload bytes.
        assertEquals(Arrays.asList("05 5A 03 00 07 1C 00", "05 5A 03 00 07 1C 01", "05 5A 06 00 00 0A 00 F5 E8 03"),
                frames());
    }

    @Test
    public void singleUpdateRunsFromStartToCommit() throws Exception {
        // The close marker drops the link after the commit reply, which produces the disconnected
        // event the second wait needs.
        connect(ADDRESS, TRANSFER + "1C02 = 05 5B len 02 1C 00 close\n");
        // The integrity code is the low byte of the image's byte sum: 1 + 2 + ... + 16 = 0x88.
        agent.setBinPaths(image("fw.bin", 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16), null);

        // The erase and write frames carry the address 0x00200000 as 00 00 20 00 and the length 16
        // as 10 00 00 00, both little-endian, and the write frame appends the 16 image bytes.
        agent.startTransfer(new BleTransport(ADDRESS), 30, false, false, true);
        waitFor(() -> events.contains("transferred"));
        // The commit goes out only after onTransferCompleted, so applyFirmware waits for the
        // transferred event.
        agent.applyFirmware(0);
        waitFor(() -> events.contains("finished") && links.contains("disconnected"));

        // There are seven progress steps, and each value is step * 100 / 7 truncated: step 3 gives
        // 300 / 7 = 42 and step 7 gives 100.
        assertEquals(Arrays.asList("right false", "0:14", "0:28", "0:42", "0:57", "0:71", "0:85", "0:100", "transferred",
                "result FotaComplete", "prepared", "finished"), events);
        // Start (forced, app active) switches the FOTA header flag on; the commit turns it off. The
        // image is erased and written at the partition's address.
        assertEquals(Arrays.asList(CHANNEL, QUERY, "15 5A 04 00 08 1C 03 00", "15 5A 04 00 06 1C 00 02",
                "15 5A 0D 00 04 04 01 FF 00 00 00 20 00 10 00 00 00",
                "15 5A 1D 00 02 04 01 FF 00 00 00 20 00 10 00 00 00 01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F 10",
                "15 5A 03 00 01 1C 88", "15 5A 04 00 06 1C 11 02", "15 5A 03 00 02 1C 00"), frames());
        // A command built after the commit starts with 0x05 again, showing that the header flag is
        // off.
        assertEquals(0x05, new Command((byte) 0x5A, 0x1C04).getPacket()[0]);
    }

    @Test
    public void dualUpdateSwitchesRolesAndUpdatesTheOtherEarbud() throws Exception {
        // The partner (header 05 09) answers through the relay, its partition at 0x00300000.
        connect(ADDRESS, TRANSFER + "0CD7 = 05 5B len D7 0C 00 ; 05 5D len D7 0C 00 close\n"
                + "1C11 = 05 5B len 11 1C 00 close\n0D00 = 05 5B len 00 0D 04 00 05 09\n"
                + "0D01 05 09 xx 5A xx xx 00 1C = 05 5D len 01 0D 05 09 05 5D 0F 00 00 1C 00 01 FF 00 00 00 00 30 00 00 00 01 00\n"
                + "0D01 05 09 xx 5A xx xx 04 04 = 05 5D len 01 0D 05 09 05 5D 0E 00 04 04 00 req[14..24]\n"
                + "0D01 05 09 xx 5A xx xx 02 04 = 05 5D len 01 0D 05 09 05 5D 0E 00 02 04 00 req[14..24]\n");
        // Right image sum 0x20, left 0x88: the agent (left) goes first.
        agent.setBinPaths(image("right.bin", 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2),
                image("left.bin", 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16));

        // The left image goes to the agent and the right one through the relay; each partner frame
        // is wrapped in a 0x0D01 frame after the partner header 05 09 that 0x0D00 returned.
        agent.startTransfer(new BleTransport(ADDRESS), 30, false, true, true);
        // After the role switch the link scans for the earbud, which advertises again.
        waitFor(() -> events.contains("transferred"));
        agent.applyFirmware(0);
        // Three link events are expected: the role switch drops and restores the link, and the
        // close on the 0x1C11 reply drops it at the end.
        waitFor(() -> events.contains("finished") && links.size() == 3);

        // The eleven steps before the switch give step * 100 / 11 truncated (10 * 100 / 11 = 90),
        // then four steps on role 1 give 25, 50, 75 and 100.
        assertEquals(Arrays.asList("right false", "0:9", "0:18", "0:27", "0:36", "0:45", "0:54", "0:63", "0:72", "0:81",
                "0:90", "0:100", "right true", "reset", "stage 0", "1:25", "1:50", "1:75", "1:100", "transferred",
                "result FotaComplete", "prepared", "finished"), events);
        assertEquals(Arrays.asList("disconnected", "initialized", "disconnected"), links);
        // The first half writes the left image to the agent and the right one to the partner.
        List<String> half = Arrays.asList("15 5A 04 00 08 1C 03 00", "15 5A 04 00 06 1C 00 03");
        // The relayed query still carries header 05 inside and out because it precedes Start,
        // while relayed erase and write frames carry 15 in both places.
        List<String> expected = new ArrayList<>(Arrays.asList(CHANNEL, QUERY, "05 5A 02 00 00 0D",
                "05 5A 0D 00 01 0D 05 09 15 5A 05 00 00 1C 01 FF 00"));
        expected.addAll(half);
        // A relayed frame's length counts the id, the partner header and the inner frame: 0x15 = 2
        // + 2 + 17 for the 17-byte inner erase frame, whose address is 00 00 30 00.
        expected.addAll(Arrays.asList("15 5A 0D 00 04 04 01 FF 00 00 00 20 00 10 00 00 00",
                "15 5A 1D 00 02 04 01 FF 00 00 00 20 00 10 00 00 00 01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F 10",
                "15 5A 15 00 01 0D 05 09 15 5A 0D 00 04 04 01 FF 00 00 00 30 00 10 00 00 00",
                "15 5A 25 00 01 0D 05 09 15 5A 1D 00 02 04 01 FF 00 00 00 30 00 10 00 00 00" + " 02".repeat(16),
                "15 5A 03 00 01 1C 88", "15 5A 04 00 06 1C 11 03", "15 5A 02 00 D7 0C"));
        // After the switch the same start and state frames go out again, followed by the integrity
        // check and the closing 0x1C11; no erase or write frames are expected there.
        expected.addAll(half);
        expected.addAll(Arrays.asList("15 5A 03 00 01 1C 20", "15 5A 04 00 06 1C 11 03", "15 5A 02 00 11 1C"));
        assertEquals(expected, frames());
    }

    @Test
    public void errorStatusesEndTheUpdate() throws Exception {
        // A failed start ends it at once.
        connect(ADDRESS, PARTITION + "1C08 = 05 5D len 08 1C 01\n");
        // The start reply is a notification with status 01, so the run stops before any flash
        // frame.
        agent.setBinPaths(image("fw.bin", 1, 2, 3), null);
        agent.startTransfer(new BleTransport(ADDRESS), 30, false, false, true);
        waitFor(() -> events.size() == 3);
        assertEquals(Arrays.asList("right false", "0:14", error(AgentCommand.Start, FotaStatus2.ERROR_STATUS)), events);
        assertEquals(Arrays.asList(CHANNEL, QUERY, "15 5A 04 00 08 1C 03 00"), frames());
        // The failed start also leaves the header flag off.
        assertEquals(0x05, new Command((byte) 0x5A, 0x1C04).getPacket()[0]);

        // A failed integrity check is sent three times, then ends it.
        agent.destroy();
        // events is cleared here, while connect clears links itself.
        events.clear();
        // A new address gives a new device and frame log for this run.
        connect("00:11:22:33:AA:02", PARTITION + "1C08 = 05 5D len 08 1C 00\n1C06 = 05 5B len 06 1C 00\n" + FLASH
                + "1C01 = 05 5B len 01 1C 02\n");
        agent.setBinPaths(image("fw2.bin", 1, 2, 3), null);
        agent.startTransfer(new BleTransport("00:11:22:33:AA:02"), 30, false, false, true);
        // Seven events are expected: five progress steps, then the error once the third check
        // fails.
        waitFor(() -> events.size() == 7);
        assertEquals(Arrays.asList("right false", "0:14", "0:28", "0:42", "0:57", "0:71",
                error(AgentCommand.CheckIntegrity, FotaStatus2.ERROR_STATUS)), events);
        // Frames 0 to 5 are channel, query, start, state, erase and write, so frames 6 to 8 are
        // the three checks; the image sum 1 + 2 + 3 = 6 gives the code 06.
        assertEquals(Arrays.asList("15 5A 03 00 01 1C 06", "15 5A 03 00 01 1C 06", "15 5A 03 00 01 1C 06"),
                frames().subList(6, 9));

        // A link lost in the middle of the transfer ends it.
        agent.destroy();
        events.clear();
        // The close on the start notification drops the link right after the device answers, and
        // the agent reports stage Unknown with ABNORMALLY_DISCONNECTED.
        connect("00:11:22:33:AA:03", PARTITION + "1C08 = 05 5D len 08 1C 00 close\n");
        agent.setBinPaths(image("fw3.bin", 1, 2, 3), null);
        agent.startTransfer(new BleTransport("00:11:22:33:AA:03"), 30, false, false, true);
        // Four events are expected: two progress steps, then the disconnect error.
        waitFor(() -> events.size() == 4);
        assertEquals(Arrays.asList("right false", "0:14", "0:28", error(AgentCommand.Unknown, FotaStatus2.ABNORMALLY_DISCONNECTED)),
                events);
    }

    @Test
    public void stopCancelsTheRunningUpdate() throws Exception {
        // The device does not answer the state write, so the transfer waits there.
        connect(ADDRESS, PARTITION + "1C08 = 05 5D len 08 1C 00\n1C03 = 05 5B len 03 1C 00\n");
        agent.setBinPaths(image("fw.bin", 1, 2, 3), null);
        agent.startTransfer(new BleTransport(ADDRESS), 30, false, false, true);
        // Waiting for the second progress step puts the agent at the unanswered state write before
        // the stop.
        waitFor(() -> events.contains("0:28"));

        agent.stopTransfer();
        // Cancelling reports stage None with USER_CANCELED, and the last frame received is the
        // 0x1C03 cancel.
        waitFor(() -> events.size() == 4);
        assertEquals(Arrays.asList("right false", "0:14", "0:28", error(AgentCommand.None, FotaStatus2.USER_CANCELED)), events);
        assertEquals(Arrays.asList(CHANNEL, QUERY, "15 5A 04 00 08 1C 03 00", "15 5A 04 00 06 1C 00 02", "15 5A 05 00 03 1C 07 03 00"),
                frames());
        // The header flag is off again after a cancel.
        assertEquals(0x05, new Command((byte) 0x5A, 0x1C04).getPacket()[0]);
    }
}
