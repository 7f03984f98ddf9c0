/*
 * Runs FotaProtocolController against an EarbudsDevice whose replies come from text tables, and
 * checks both the frames the earbuds receive and the events reported. Each test first calls open,
 * which connects through DeviceManager, waits for the host to initialize and only then builds the
 * controller and its listeners. It then calls start, which hands over the firmware files and
 * begins the transfer. Partner replies are produced by relay, which wraps each agent-form line in
 * the relay command, while ids and frame read the captured frames back, unwrapping relayed ones.
 * The scenarios are a single update through commit, a dual update, a battery refusal and a cancel.
 */
package fota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import app.fota3.DualFotaInfo;
import app.fota3.FotaAction;
import app.fota3.FotaPartitionInfo;
import app.fota3.FotaStep;
import app.manager.DeviceManager;
import app.role.DeviceRole2;
import com.lorvevel.sdk.api.utils.FotaStatus;
import earbuds.EarbudsDevice;
import earbuds.ReplyTable;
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
 * The AB1562 update stack driven as LorvevelFotaControl drives it (its calls, its settings, a BLE
 * transport), against the earbuds stand-in. The firmware is a file of 4196 bytes: two blocks.
 * The flash of both earbuds differs from it and is not erased, so every block is erased and
 * written.
 */
@RunWith(RobolectricTestRunner.class)
public class FotaProtocolControllerTest {
    private static final String ADDRESS = "00:11:22:33:44:62";
    /**
     * Passed both to startTransfer and to commitFirmware.
     */
    private static final int THRESHOLD = 30;

    /** Replies of either earbud, as the agent gets them; the partner's go through relay(). */
    private static final String EARBUD = String.join("\n",
            "0A03 = 05 5B len 03 0A 00",
            "0A01 = 05 5B len 01 0A 00",
            // Firmware at 0x200000 and file system at 0x300000, 64 KiB each; or the firmware alone.
            "1C00 02 = 05 5D len 00 1C 00 02 FF 00 00 00 00 20 00 00 00 01 00 FF 01 00 00 00 30 00 00 00 01 00",
            "1C00 01 = 05 5D len 00 1C 00 01 FF 00 00 00 00 20 00 00 00 01 00",
            "1C09 = 05 5D len 09 1C 00 01 FF 03 41 42 43",
            "1C05 = 05 5B len 05 1C 00",
            "1C08 = 05 5D len 08 1C 00",
            "1C0A = 05 5D len 0A 1C 00",
            // Nothing erased; a hash of zeros, which no block has.
            "0433 = 05 5D len 33 04 00 req[6..16] 01 00 00",
            "0431 = 05 5D len 31 04 00 req[6..16]" + " 00".repeat(32),
            "0430 = 05 5D len 30 04 00",
            "0404 = 05 5D len 04 04 00 req[6..16]",
            "0402 = 05 5D len 02 04 00 req[6..16]",
            "1C01 = 05 5D len 01 1C 00",
            "1C06 = 05 5D len 06 1C 00",
            "1C03 = 05 5D len 03 1C 00");
    /** The agent: left earbud, version 1.0.0, battery 100. */
    private static final String AGENT = String.join("\n", EARBUD,
            "0A00 = 05 5B len 00 0A 00 B5 F2 01 00 00 00",
            "1C07 = 05 5D len 07 1C 00 01 00 05 31 2E 30 2E 30",
            "0CD6 = 05 5D len D6 0C 00 req[6] 64");

    /** The partner: right earbud, version 1.0.1, battery 80. */
    private static final String PARTNER = String.join("\n", EARBUD,
            "0A00 = 05 5B len 00 0A 00 B5 F2 02 00 00 00",
            "1C07 = 05 5D len 07 1C 00 01 00 05 31 2E 30 2E 31",
            "0CD6 = 05 5D len D6 0C 00 req[6] 50");
    /**
     * Ends in a newline, so it can be put directly in front of another table line.
     */
    private static final String STATE_IDLE = "1C04 = 05 5D len 04 1C 00 01 FF FF FF once\n";

    private DeviceManager manager;
    private FotaProtocolController controller;
    private EarbudsDevice buds;
    /**
     * Set from host callbacks and read in waitFor loops, hence volatile.
     */
    private volatile boolean linked;
    private volatile boolean initialized;
    /** What the controller reports, as LorvevelFotaControl turns it into progress and FotaStatus. */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Copy-on-write like events, so the test can read it while callbacks append. The single-update
     * test waits on these strings.
     */
    private final List<String> warnings = new CopyOnWriteArrayList<>();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        manager = new DeviceManager(app);
    }

    @After
    public void tearDown() {
        // Null when a test failed before open built the controller.
        if (controller != null) {
            controller.destroy();
        }
        // Runs after the controller is destroyed, releasing the link that open made through the
        // manager.
        manager.releaseAllResources();
    }

    /**
     * The partner's replies in agent form, turned into the relay: the request is the partner's
     * frame inside 0x0D01 after the partner's header 05 01, the reply the partner's frame inside
     * a 0x5D 0x0D01.
     */
    private static String relay(String lines) {
        StringBuilder table = new StringBuilder();
        for (String line : lines.split("\n")) {
            // The left side is the request key, the right side the reply tokens.
            String[] sides = line.split("=");
            String[] key = sides[0].trim().split(" ");
            List<String> reply = new ArrayList<>(Arrays.asList(sides[1].trim().split(" ")));
            String flags = "";
            // Trailing flags are peeled off from the end and re-added in their original order
            // after the wrapped reply. For "... once close", "close" is removed first, then "
            // once" is put in front, giving " once close".
            while (reply.get(reply.size() - 1).matches("once|close")) {
                flags = " " + reply.remove(reply.size() - 1) + flags;
            }
            // The partner's frame: its length written out, the request bytes it copies 8 on.
            int length = 0;
            for (String token : reply) {
                int[] range = range(token);
                // A req range counts its bytes and len counts 2. For "05 5B len 03 0A 00" that is
                // 1+1+2+1+1+1 = 7, so the written length is 7 - 4 = 3.
                length += range != null ? range[1] - range[0] + 1 : token.equals("len") ? 2 : 1;
            }
            // The ID is written low byte first: key "1C04" becomes "04 1C", the same order ids()
            // reads back from bytes 12 and 13 of a relay frame.
            table.append("0D01 05 01 xx 5A xx xx ").append(key[0], 2, 4).append(' ').append(key[0], 0, 2);
            for (int i = 1; i < key.length; i++) {
                table.append(' ').append(key[i]);
            }
            table.append(" = 05 5D len 01 0D 05 01");
            for (String token : reply) {
                int[] range = range(token);
                // Indexes move by 8 because the partner frame sits 8 bytes later inside the relay:
                // req[6..16] becomes req[14..24].
                table.append(' ').append(range != null ? "req[" + (range[0] + 8) + ".." + (range[1] + 8) + "]"
                        : token.equals("len") ? String.format("%02X %02X", (length - 4) & 0xFF, (length - 4) >> 8)
                        : token);
            }
            table.append(flags).append('\n');
        }
        return table.toString();
    }

    /** The request bytes a req[i] or req[i..j] token copies, or null for another token. */
    private static int[] range(String token) {
        if (!token.startsWith("req[")) {
            return null;
        }
        String[] ends = token.substring(4, token.length() - 1).split("\\.\\.");
        // "req[6]" gives {6, 6}, and "req[6..16]" gives {6, 16}.
        return new int[]{Integer.parseInt(ends[0]), Integer.parseInt(ends[ends.length - 1])};
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 20 s, twice BudsLink's limit, with 20 ms of looper time per step.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
    }

    private File firmware(String name, int seed) throws Exception {
        // One full block of 4096 bytes plus 100, so the data goes out in two writes. Byte i is i*7
        // + seed, truncated. With seed 1, byte 0 is 1 and byte 37 is 260, which becomes 4. The
        // seed keeps the left and right images distinguishable in the assertions.
        byte[] image = new byte[4096 + 100];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) (i * 7 + seed);
        }
        File file = folder.newFile(name);
        Files.write(file.toPath(), image);
        return file;
    }

    /**
     * Links the earbuds as Connector does, then builds the controller on that link and registers
     * its listeners as LorvevelFotaControl does.
     */
    private void open(String table) throws Exception {
        buds = new EarbudsDevice(ReplyTable.parse(table));
        buds.attach(ADDRESS);
        HashMap<String, HostStateListener> listeners = new HashMap<>();
        listeners.put("test", new HostStateListener() {
            @Override public void onHostConnected() {
                // Only the first connection calls isLinked; later onHostConnected callbacks on
                // this link skip it.
                if (!linked) {
                    linked = true;
                    manager.isLinked(ADDRESS);
                }
            }
            @Override public void onHostInitialized() { initialized = true; }
            @Override public void onHostWaitingConnectable() { }
            @Override public void onHostDisconnected() { }
            @Override public void onHostError(int code) { }
        });
        manager.connectBle(new BleTransport(ADDRESS), listeners);
        // The controller is built only once the host has initialized.
        waitFor(() -> initialized);

        controller = new FotaProtocolController(ADDRESS, manager, new BleTransport(ADDRESS));
        controller.addFotaExListener("test", new FotaExListener() {
            @Override public void onStep(int role, int step) { events.add("progress " + role + " " + step); }
            @Override public void onBusyChanged(boolean isRightSide) { }
            @Override public void onTransferCompleted() { events.add(FotaStatus.STATUS_REBOOT.name()); }
            @Override public void onRebooted() { events.add(FotaStatus.STATUS_SUCCEED.name()); }
            @Override public void onCompleted() { }
            // The error code is mapped through FotaStatus.getEnum, so events hold names such as
            // BATTERY_LOW or USER_CANCELED.
            @Override public void onError(int stage, int error) { events.add(FotaStatus.getEnum(error).name()); }
        });
        controller.addFotaListener("test", new FotaListener() {
            @Override public void onStateChanged(FotaPartitionInfo info) { }
            @Override public void onInfo(String info) { }
            @Override public void onWarning(String info) { warnings.add(info); }
            @Override public void onData(byte role, int level) { }
            @Override public void onMessage(String message) { }
            @Override public void onError(int stage, int error, String message) { }
            @Override public void onAction(FotaAction action) { }
            @Override public void onSingleAction(FotaStep step) { }
            @Override public void onEvent(DeviceRole2 role, String version) { }
            @Override public void onResult(DualFotaInfo info) { }
            @Override public void onBusyChanged(boolean needUpgrade) { }
        });
    }

    /** LorvevelFotaControl.startDataTransfer for a Typical update over BLE. */
    private void start(File left, File right) {
        if (right == null) {
            controller.setSingleBinFiles(left.getPath(), null);
        } else {
            // The right file comes first in setDualBinFiles, the reverse of this method's
            // parameters.
            controller.setDualBinFiles(right.getPath(), left.getPath(), null);
        }
        BleTransport transport = new BleTransport(ADDRESS);
        transport.setLinkType(1);
        // The fourth argument is true only when a right file was given.
        controller.startTransfer(transport, THRESHOLD, false, right != null, true);
    }

    /** The command ids of the frames the earbuds got (inner ids for a relay, marked P). */
    private List<String> ids() {
        List<String> ids = new ArrayList<>();
        for (byte[] frame : buds.getFrames()) {
            // The ID is little-endian in bytes 4 and 5: bytes 02 04 give 0x0402. A relay frame
            // (0x0D01) is listed by the inner ID from bytes 12 and 13, prefixed with P.
            int id = (frame[4] & 0xFF) | (frame[5] & 0xFF) << 8;
            ids.add(id == 0x0D01 ? String.format("P%02X%02X", frame[13], frame[12]) : String.format("%04X", id));
        }
        return ids;
    }

    private byte[] frame(String id, int nth) {
        int seen = 0;
        List<String> ids = ids();
        for (int i = 0; i < ids.size(); i++) {
            // seen counts only frames with a matching ID, so nth is 0-based among them:
            // frame("0402", 1) is the second write.
            if (ids.get(i).equals(id) && seen++ == nth) {
                return buds.getFrames().get(i);
            }
        }
        throw new AssertionError("no frame " + id + " #" + nth);
    }

    private static byte[] hex(String text) {
        String[] parts = text.split(" ");
        byte[] bytes = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            bytes[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return bytes;
    }

    private static byte[] tail(byte[] frame, int from) {
        return Arrays.copyOfRange(frame, from, frame.length);
    }

    private static List<String> list(String ids) {
        // Expects single spaces between IDs.
        return Arrays.asList(ids.split(" "));
    }

    @Test
    public void singleUpdateRunsFromStartToCommitAndReboot() throws Exception {
        File image = firmware("FotaPackage.bin", 1);
        open(AGENT + "\n1C04 = 05 5D len 04 1C 00 01 FF FF FF once\n"
                + "1C04 = 05 5D len 04 1C 00 01 FF 11 02 once\n"
                + "1C04 = 05 5D len 04 1C 00 01 FF 01 01\n"
                + "1C02 = 05 5B len 02 1C 00 close");
        start(image, null);
        // Waits for both the reboot status and two QueryStateCommand completions before the commit
        // is applied.
        waitFor(() -> events.contains("STATUS_REBOOT")
                && warnings.stream().filter("Completed:QueryStateCommand"::equals).count() == 2);

        // Applied as the app applies it once told to reboot; the earbuds commit, drop the link
        // and advertise again.
        controller.commitFirmware(THRESHOLD);
        waitFor(() -> events.contains("STATUS_SUCCEED"));

        // The query sequence appears twice in the expected list, once at the start and again after
        // the commit.
        String query = "0A03 0A01 1C00 1C07 1C09 0A00 0CD6 1C04 ";
        assertEquals(list(query
                + "0CD6 1C05 1C00 1C08 1C0A 0433 0431 0431 0430 0404 0404 0402 0402 1C01 1C06 1C04 "
                + "0CD6 1C01 1C02 " + query + "1C0A"), ids());
        // Erase from the last block, then write each block with its data at its address.
        assertArrayEquals(hex("05 5A 0D 00 04 04 01 FF 00 00 10 20 00 64 00 00 00"), frame("0404", 0));
        byte[] data = Files.readAllBytes(image.toPath());
        byte[] write = frame("0402", 0);
        // A write is compared as a 17-byte header followed by its data. The first write carries
        // bytes 0 to 4095 and the second the last 100.
        assertArrayEquals(hex("05 5A 0D 10 02 04 01 FF 00 00 00 20 00 00 10 00 00"), Arrays.copyOf(write, 17));
        assertArrayEquals(Arrays.copyOf(data, 4096), tail(write, 17));
        assertArrayEquals(Arrays.copyOfRange(data, 4096, 4196), tail(frame("0402", 1), 17));
        assertArrayEquals(hex("05 5A 04 00 06 1C 11 02"), frame("1C06", 0));
        assertArrayEquals(hex("05 5A 04 00 02 1C 01 FF"), frame("1C02", 0));
        assertEquals(Arrays.asList("progress 0 25", "progress 0 50", "progress 0 74", "progress 0 99",
                "progress 0 100", "STATUS_REBOOT", "STATUS_SUCCEED"), events);
    }

    @Test
    public void dualUpdateRelaysThePartnerCommands() throws Exception {
        File left = firmware("left.bin", 1);
        File right = firmware("right.bin", 2);
        open(AGENT + "\n" + STATE_IDLE + "1C04 = 05 5D len 04 1C 00 01 FF 11 03 once\n"
                + "0D00 = 05 5B len 00 0D 05 01\n"
                + relay(PARTNER + "\n" + STATE_IDLE + "1C04 = 05 5D len 04 1C 00 01 FF 11 03 once"));
        start(left, right);
        waitFor(() -> events.contains("STATUS_REBOOT"));

        String image = "1C00 1C08 1C0A 0433 0431 0431 0430 0404 0404 0402 0402 1C01 1C06 ";
        assertEquals(list("0D00 0A03 0A01 P0A03 P0A01 1C00 P1C00 1C09 P1C09 0A00 P0A00 1C07 P1C07 0CD6 P0CD6 "
                + "1C04 P1C04 0D00 P0CD6 P1C05 0CD6 1C05 " + image + "0D00 " + image.replace(" 1", " P1")
                .replace(" 0", " P0").replaceFirst("^1", "P1") + "1C04 P1C04"), ids());
        // The agent is the left earbud: it gets the left image, the partner the right one, each
        // block inside a relay after the partner's header.
        assertArrayEquals(Arrays.copyOf(Files.readAllBytes(left.toPath()), 4096), tail(frame("0402", 0), 17));
        byte[] relayed = frame("P0402", 0);
        // 25 bytes is the 8 relay bytes in front of the partner's own 17-byte write header.
        assertArrayEquals(hex("05 5A 15 10 01 0D 05 01 15 5A 0D 10 02 04 01 FF 00 00 00 20 00 00 10 00 00"),
                Arrays.copyOf(relayed, 25));
        assertArrayEquals(Arrays.copyOf(Files.readAllBytes(right.toPath()), 4096), tail(relayed, 25));
        assertArrayEquals(hex("05 01 15 5A 04 00 06 1C 11 03"), tail(frame("P1C06", 0), 6));
        assertEquals(Arrays.asList("progress 0 25", "progress 0 50", "progress 0 74", "progress 0 99",
                "progress 0 100", "progress 1 25", "progress 1 50", "progress 1 74", "progress 1 99",
                "progress 1 100", "progress 1 100", "STATUS_REBOOT"), events);
    }

    @Test
    public void batteryBelowTheThresholdIsRefused() throws Exception {
        // Only the agent's battery reply changes; everything else is AGENT plus one idle state
        // reply.
        open(AGENT.replace("req[6] 64", "req[6] 14") + "\n" + STATE_IDLE);
        start(firmware("FotaPackage.bin", 1), null);
        // Waits for the last command the refusal sends before checking the sequence.
        waitFor(() -> ids().contains("1C0A"));

        // Battery 20 % under a threshold of 30 %: stop (reason 1) and reset, no transfer.
        assertEquals(list("0A03 0A01 1C00 1C07 1C09 0A00 0CD6 1C03 1C0A"), ids());
        assertArrayEquals(hex("05 5A 06 00 03 1C 07 01 FF 01"), frame("1C03", 0));
        assertEquals(Arrays.asList("BATTERY_LOW"), events);
    }

    @Test
    public void cancelStopsTheTransfer() throws Exception {
        // The earbuds never answer a write, so the cancel comes while the writes are out.
        open(AGENT.replaceAll("(?m)^0402 .*\n", "") + "\n" + STATE_IDLE);
        start(firmware("FotaPackage.bin", 1), null);
        // Holds once the second write directly follows the first, meaning both writes are out.
        waitFor(() -> ids().lastIndexOf("0402") == ids().indexOf("0402") + 1);
        controller.stopTransfer();
        waitFor(() -> events.contains("USER_CANCELED"));

        List<String> ids = ids();
        assertEquals(list("0402 0402 1C03 1C0A"), ids.subList(ids.size() - 4, ids.size()));
        // This stop frame differs from the battery refusal's only in its last byte.
        assertArrayEquals(hex("05 5A 06 00 03 1C 07 01 FF 00"), frame("1C03", 0));
        assertEquals(Arrays.asList("progress 0 25", "progress 0 50", "USER_CANCELED"), events);
    }
}
