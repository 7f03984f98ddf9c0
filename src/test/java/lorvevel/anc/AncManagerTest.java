package lorvevel.anc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import anc.data.AncCalculator;
import anc.data.AncDeviceData;
import app.fota.util.HexUtil;
import app.frame.AncParamSet;
import app.link.CommandHeader;
import app.manager.DeviceManager;
import earbuds.EarbudsDevice;
import earbuds.ReplyTable;
import lorvevel.host.AbstractHost;
import lorvevel.host.HostStateListener;
import transport.ClassicTransport;

import org.junit.Before;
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
import java.util.stream.Collectors;

/**
 * An AncManager on a GeneralHost over SPP, against the earbuds stand-in, driven the way the AB1568
 * control drives it; the listener records the callbacks under the control's names.
 */
@RunWith(RobolectricTestRunner.class)
public class AncManagerTest {
    private static final String ADDRESS = "00:11:22:33:AA:68";

    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<AncParamSet> results = new CopyOnWriteArrayList<>();
    private EarbudsDevice buds;

    private final AncUserTriggerListener recorder = new AncUserTriggerListener() {
        @Override public void OnRespSuccess(String stageName) { events.add("done " + stageName); }
        @Override public void onStopped(String stageName) { events.add("stopped " + stageName); }
        @Override public void onResponseTimeout() { events.add("timeout"); }
        @Override public void onByteEvent(byte status) { events.add("anc on " + status); }
        @Override public void onByteShort(byte filter, short gain) { events.add("module " + filter + " " + gain); }
        @Override public void notifyEarCanalCompensationStatus(byte status, byte filter, byte defaultFilter) {
            events.add("ear canal " + status + " " + filter + " " + defaultFilter);
        }
        @Override public void notifyAncUserTriggerStatus(AncParamSet result) { results.add(result); }
        @Override public void notifyEnvironmentDetectionInfo(AncDeviceData d) { events.add("info " + text(d)); }
        @Override public void notifyEnvironmentDetectionStatus(byte status, byte enable) {
            events.add("status " + status + " " + enable);
        }
        @Override public void onUpdateDeviceData(int moduleId, Object data) {
            events.add("data " + moduleId + " " + text((AncDeviceData) data));
        }
    };

    private static String text(AncDeviceData d) {
        return d.getEnvA() + " " + d.getEnvB() + " " + d.getEnvC() + " " + d.getEnvD() + " " + d.getEnvE();
    }

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /**
     * Opens the link to earbuds answering from table and returns the control's ANC manager on it.
     */
    private AncManager open(String table) throws Exception {
        DeviceManager devices = new DeviceManager(RuntimeEnvironment.getApplication());
        buds = new EarbudsDevice(ReplyTable.parse(table));
        buds.attach(ADDRESS);
        List<String> state = new CopyOnWriteArrayList<>();
        HashMap<String, HostStateListener> listeners = new HashMap<>();
        listeners.put("test", new HostStateListener() {
            @Override public void onHostConnected() { devices.isLinked(ADDRESS); }
            @Override public void onHostInitialized() { state.add("initialized"); }
            @Override public void onHostWaitingConnectable() { }
            @Override public void onHostDisconnected() { }
            @Override public void onHostError(int code) { }
        });
        ClassicTransport transport = new ClassicTransport(ADDRESS);
        AbstractHost host = devices.connectClassic(transport, listeners);
        waitFor(() -> state.contains("initialized"));
        AncManager manager = new AncManager(ADDRESS, host, transport);
        manager.registerListener("AB1568DeviceControl", recorder);
        manager.setStopOnFail(true);
        return manager;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            Thread.sleep(5);
        }
    }

    private List<String> frames() {
        return buds.getFrames().stream().map(HexUtil::toHexString).collect(Collectors.toList());
    }

    /**
     * Get, then set off and on: the get reports the device's value; a set reports the value asked
     * for on success and the device's on failure, and is done either way.
     */
    @Test
    public void environmentDetectionStatusIsReadAndSet() throws Exception {
        AncManager manager = open("0E17 03 02 = 05 5B len 17 0E 00 03 01\n"
                + "0E17 03 00 = 05 5B len 17 0E 02 03 01\n"
                + "0E17 03 01 = 05 5B len 17 0E 00 03 00\n");
        manager.enqueueSetFilter();
        manager.enqueueSetParams(false);
        manager.enqueueSetParams(true);
        waitFor(() -> events.size() == 6);
        assertEquals(Arrays.asList("status 0 1", "done AncStageGetEnvironmentDetectionStatus",
                "status 2 1", "done AncStageSetEnvironmentDetectionStatus",
                "status 0 1", "done AncStageSetEnvironmentDetectionStatus"), events);
        assertEquals(Arrays.asList("05 5A 04 00 17 0E 03 02", "05 5A 04 00 17 0E 03 00",
                "05 5A 04 00 17 0E 03 01"), frames());
    }

    /**
     * The info reply (0x0E15, type 5B) and the device's own report of it (type 5D, one byte
     * earlier, module 300) are parsed into the same values.
     */
    @Test
    public void environmentDetectionInfoIsParsed() throws Exception {
        AncManager manager = open("0E17 03 02 = 05 5B len 17 0E 00 03 01\n"
                + "0E15 03 = 05 5B len 15 0E 00 03 2C 01 9C FF 02 0A 00 14 00 ;"
                + " 05 5D len 15 0E 03 2C 01 9C FF 02 0A 00 14 00\n");
        manager.enqueueSetFilter();
        manager.enqueueSetMode();
        waitFor(() -> events.size() == 5);
        assertEquals(Arrays.asList("status 0 1", "done AncStageGetEnvironmentDetectionStatus",
                "info 2 3.0 -1.0 10 20", "done AncStageGetEnvironmentDetectionInfo",
                "data 300 2 3.0 -1.0 10 20"), events);
        assertEquals("05 5A 03 00 15 0E 03", frames().get(1));
    }

    /**
     * The ANC module status (0x0901, whose status is byte 8, after the module id) gives the
     * current filter and gain; the 0x0E16 notification the compensation status and filters.
     */
    @Test
    public void earCanalCompensationIsRead() throws Exception {
        AncManager manager = open("0901 05 00 = 05 5B len 01 09 05 00 00 03 50 00\n"
                + "0E16 02 03 00 02 00 01 = 05 5D len 16 0E 00 req[6..11] 00 00 01 04 02\n");
        manager.enqueueQuery(true);
        waitFor(() -> events.size() == 4);
        assertEquals(Arrays.asList("module 3 80", "done ModuleIdStage", "ear canal 1 4 2",
                "done AncStageGetEarCompensationStatus"), events);
        assertEquals(Arrays.asList("05 5A 04 00 01 09 05 00", "05 5A 08 00 16 0E 02 03 00 02 00 01"), frames());
    }

    /**
     * Restore, then update: ANC off, the coefficients (none, then the agent's: the left ones),
     * ANC on with the index the device gave for them.
     */
    @Test
    public void ancIsTurnedOffAndOnAroundTheCoefficients() throws Exception {
        AncCalculator.defaultAncIndex = 1;
        AncManager manager = open("0E06 = 05 5B len 06 0E 00 req[7]\n"
                + "0E14 = 05 5B len 14 0E 00 02 04\n");
        manager.enqueueStopAnc(false);
        waitFor(() -> events.contains("anc on 0"));
        AncParamSet coefficients = new AncParamSet();
        byte[] left = new byte[188];
        Arrays.fill(left, (byte) 0x11);
        coefficients.setLeftUnawareThreshold(0x01020304);
        coefficients.setLeftCoef(left);
        coefficients.setRightUnawareThreshold(7);
        coefficients.setRightCoef(new byte[188]);
        manager.enqueueStartAnc(false, false, coefficients);
        waitFor(() -> frames().size() == 6);

        byte[] update = new byte[208];
        System.arraycopy(HexUtil.hexToBytes("055ACC00140E0002110200000012C000"), 0, update, 0, 16);
        System.arraycopy(new byte[] {4, 3, 2, 1}, 0, update, 16, 4);
        System.arraycopy(left, 0, update, 20, 188);
        assertEquals(Arrays.asList("05 5A 05 00 06 0E 00 0B 01",
                "05 5A 0C 00 14 0E 00 02 13 00 00 00 00 12 00 00",
                "05 5A 07 00 06 0E 00 0A 04 00 01",
                "05 5A 05 00 06 0E 00 0B 01",
                HexUtil.toHexString(update),
                "05 5A 07 00 06 0E 00 0A 04 00 01"), frames());
        waitFor(() -> events.stream().filter("anc on 0"::equals).count() == 2);
        assertEquals(4, AncCalculator.defaultFilterCode);
    }

    /** Update with the agent on the right: it gets the right coefficients, the partner (relayed) the left. */
    @Test
    public void eachBudGetsItsOwnCoefficients() throws Exception {
        AncManager manager = open("0E06 = 05 5B len 06 0E 00 req[7]\n0E14 = 05 5B len 14 0E 00 02 04\n"
                + "0D01 = 05 5D len 01 0D req[6..7] 05 5B 05 00 14 0E 00 02 04\n");
        manager.setPartnerInfo(new CommandHeader());
        AncParamSet coefficients = new AncParamSet();
        byte[] left = new byte[188];
        byte[] right = new byte[188];
        Arrays.fill(left, (byte) 0x11);
        Arrays.fill(right, (byte) 0x22);
        coefficients.setLeftCoef(left);
        coefficients.setRightCoef(right);
        manager.enqueueStartAnc(true, true, coefficients);
        waitFor(() -> events.contains("anc on 0"));
        assertArrayEquals(right, Arrays.copyOfRange(buds.getFrames().get(1), 20, 208));
        assertArrayEquals(left, Arrays.copyOfRange(buds.getFrames().get(2), 28, 216));
    }

    // The user trigger, single earbud: the ANC status, the user-trigger status, clearing and
    // checking the scenario, recording Pz and Sz, pulling both (one packet each), restoring the
    // coefficients, ending the flow and turning ANC on.
    private static final String TRIGGER = "0901 05 00 = 05 5B len 01 09 05 00 00 02\n"
            + "0E16 02 03 00 02 00 01 = 05 5D len 16 0E 00 req[6..11] 00 00 00 00 03\n"
            + "0E13 02 00 = 05 5B len 13 0E 00 02 00 ; 05 5D len 13 0E 00 02 00 00 00 00 00 00 00 00 00 00 00 0F 00\n"
            + "0E13 02 01 = 05 5B len 13 0E 00 02 01 ; 05 5D len 13 0E 00 02 01 00 00 00 00 00 00 00 00 00 00 0F 01\n"
            + "0E16 02 03 00 00 00 = 05 5B len 16 0E 00 req[6..11] 00 00 00 00 00 ;"
            + " 05 5D len 16 0E 00 req[6..11] 00 00 01 1A 00\n"
            + "0E16 02 03 00 00 01 = 05 5B len 16 0E 00 req[6..11] 00 00 00 00 00 ;"
            + " 05 5D len 16 0E 00 req[6..11] 00 00 01 0C 00\n"
            + "0E16 02 03 00 01 00 01 = 05 5D len 16 0E 00 req[6..11] 00 00 01 04 00 10 00 00 00"
            + " 02 04 00 64 00 C8 00 03 04 00 11 22 33 44 04 02 00 00 00\n"
            + "0E16 02 03 00 01 01 01 = 05 5D len 16 0E 00 req[6..11] 00 00 05 04 00 55 66 77 88 06 02 00 00 00\n"
            + "0E14 00 02 13 = 05 5B len 14 0E 00 02 03\n"
            + "0E06 = 05 5B len 06 0E 00 req[7]\n";

    /**
     * The stand-in calculator gives no coefficients, so the run restores the device's own and
     * ends with result 17 (calculate fail), ANC on with the default index.
     */
    @Test
    public void userTriggerRunsToAResult() throws Exception {
        AncManager manager = open(TRIGGER);
        manager.startUserTrigger(false, false);
        waitFor(() -> results.size() == 1);
        assertEquals(17, results.get(0).getStatus());
        assertEquals(3, results.get(0).getFilter());
        assertEquals(Arrays.asList("05 5A 04 00 01 09 05 00", "05 5A 08 00 16 0E 02 03 00 02 00 01",
                "05 5A 04 00 13 0E 02 00", "05 5A 04 00 13 0E 02 01",
                "05 5A 08 00 16 0E 02 03 00 00 00 00", "05 5A 08 00 16 0E 02 03 00 00 01 00",
                "05 5A 08 00 16 0E 02 03 00 01 00 01", "05 5A 08 00 16 0E 02 03 00 01 01 01",
                "05 5A 0C 00 14 0E 00 02 13 00 00 00 00 12 00 00",
                "05 5A 04 00 13 0E 02 00", "05 5A 07 00 06 0E 00 0A 03 00 01"), frames());
    }

    /**
     * Pz and Sz data that each end in a byte of a record type the parser doesn't know: it is
     * skipped, and the run ends as with the plain data, not with wrong data (15).
     */
    @Test
    public void userTriggerSkipsAnUnknownLastRecordByte() throws Exception {
        AncManager manager = open(TRIGGER.replace("00 00 01 1A 00", "00 00 01 1B 00")
                .replace("00 00 01 0C 00", "00 00 01 0D 00")
                .replace("04 02 00 00 00\n", "04 02 00 00 00 09\n")
                .replace("06 02 00 00 00\n", "06 02 00 00 00 09\n"));
        manager.startUserTrigger(false, false);
        waitFor(() -> results.size() == 1);
        assertEquals(17, results.get(0).getStatus());
    }

    /**
     * Earbuds that never answer the user-trigger status: after 5 s the run ends the flow, turns ANC
     * on again with the current index and reports result 16 (timeout).
     */
    @Test
    public void userTriggerTimesOut() throws Exception {
        AncManager manager = open("0901 05 00 = 05 5B len 01 09 05 00 00 02\n"
                + "0E13 02 00 = 05 5B len 13 0E 00 02 00 ; 05 5D len 13 0E 00 02 00 00 00 00 00 00 00 00 00 00 00 0F 00\n"
                + "0E06 = 05 5B len 06 0E 00 req[7]\n");
        manager.startUserTrigger(false, false);
        waitFor(() -> results.size() == 1);
        assertEquals(16, results.get(0).getStatus());
        assertEquals(Arrays.asList("05 5A 04 00 01 09 05 00", "05 5A 08 00 16 0E 02 03 00 02 00 01",
                "05 5A 04 00 13 0E 02 00", "05 5A 07 00 06 0E 00 0A 02 00 01"), frames());
    }
}
