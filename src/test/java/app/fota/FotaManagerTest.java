package app.fota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import app.fota.util.Crc16;
import app.fota.util.HexUtil;
import app.manager.DeviceManager;
import app.role.DeviceRole2;
import earbuds.EarbudsDevice;
import earbuds.ReplyTable;
import transport.BleTransport;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The 1568 FOTA managers driven the way BaseFotaControl and RelayFotaControl drive them, against
 * the earbuds stand-in over GATT, on images the test writes: 0x1100 bytes each, so two 4 KiB
 * blocks and 17 pages (one write command of 16 pages and one of 1).
 */
@RunWith(RobolectricTestRunner.class)
public class FotaManagerTest {
    /**
     * Earbuds for a single update: battery 100, version "1.0", a 64 KiB partition at 0x200000 (also
     * the plugin tests' AB1568 update)
     */
    public static final String SINGLE = String.join("\n",
            "0CD6 = 05 5B len D6 0C 00 req[6] 64",
            "1C07 = 05 5D len 07 1C 00 00 03 31 2E 30",
            "1C04 = 05 5B len 04 1C 00 FF FF once",
            "1C04 = 05 5B len 04 1C 00 11 02 once",
            "1C04 = 05 5B len 04 1C 00 01 01",
            "1C00 = 05 5B len 00 1C 00 00 00 00 00 20 00 00 00 01 00",
            "1C08 = 05 5B len 08 1C 00",
            "1C1C = 05 5B len 1C 1C 00 00 C8 00",
            // erase status: one bitmap byte, nothing erased; compare: a hash that never matches
            "0433 = 05 5D len 33 04 00 req[6..15] 01 00 00",
            "0431 = 05 5D len 31 04 00 req[6..15]" + " 00".repeat(32),
            "1C0A = 05 5B len 0A 1C 00",
            "1C06 = 05 5B len 06 1C 00",
            "0404 = 05 5D len 04 04 00 req[6..14]",
            "0402 = 05 5B len 02 04 00 req[6] 01 req[9..12]",
            "1C01 = 05 5D len 01 1C 00 01 req[7] req[8]",
            "1C02 = 05 5B len 02 1C 00 close") + "\n";
    /**
     * Earbuds of two chips: the partner's partition is at 0x300000 and reached by relay (0x0D01),
     * whose replies carry the partner's reply from byte 8.
     */
    private static final String RELAY = String.join("\n",
            "1C04 = 05 5B len 04 1C 00 FF FF FF FF once",
            "1C04 = 05 5B len 04 1C 00 11 03 FF FF once",
            "1C04 = 05 5B len 04 1C 00 11 03 11 03 once",
            "1C04 = 05 5B len 04 1C 00 01 01 01 01",
            "1C00 01 = 05 5B len 00 1C 00 00 00 00 00 20 00 00 00 01 00 00 00 30 00 00 00 01 00",
            "0432 = 05 5D len 32 04 00 req[6..23]",
            "0D01 05 00 = 05 5D len 01 0D req[6..7] 05 5B 09 00 02 04 00 req[14] 01 req[17..20]",
            "0D01 05 00 15 5A 04 00 06 1C = 05 5D len 01 0D req[6..7] 05 5B 03 00 06 1C 00",
            "1C11 = 05 5B len 11 1C 00 close") + "\n" + SINGLE;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private DeviceManager deviceManager;
    private final List<String> events = new CopyOnWriteArrayList<>();

    private final FotaListener listener = new FotaListener() {
        @Override public void onQueryComplete() { events.add("ready to commit"); }
        @Override public void onCommitDone() { events.add("committed"); }
        @Override public void onTransferStarted() { }
        @Override public void onDeviceConnected() { }
        @Override public void onError(FotaStatus2 error) { events.add("error " + error); }
        @Override public void onConnected() { }
        @Override public void onTransferDone() { }
        @Override public void onProgress(int progress, DeviceRole2 role) { events.add(role + " " + progress); }
    };

    private final FotaCommandListener commandListener = new FotaCommandListener() {
        @Override public void onAgentChannelReceived(boolean agentRight) { }
        @Override public void onStatus(String status) { }
        @Override public void onCompleted(String completed) { }
        @Override public void onBatteryStatus(byte role, int battery) { }
        @Override public void onFotaState(byte role, String state, int value) { }
        @Override public void onVersion(byte role, String version) { events.add("version " + role + " " + version); }
        @Override public void onTransmitInterval(byte role, short interval) { }
        @Override public void onError(String error) { }
    };

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        deviceManager = new DeviceManager(app);
    }

    private byte[] image(String name, int seed) throws IOException {
        byte[] bytes = new byte[0x1100];
        new Random(seed).nextBytes(bytes);
        Files.write(new File(folder.getRoot(), name).toPath(), bytes);
        return bytes;
    }

    private String path(String name) {
        return new File(folder.getRoot(), name).getPath();
    }

    private static EarbudsDevice earbuds(String table, String address) throws IOException {
        EarbudsDevice buds = new EarbudsDevice(ReplyTable.parse(table));
        buds.attach(address);
        return buds;
    }

    /** As BaseFotaControl: initManager, then startTransfer for a single target, battery threshold 30 */
    private FotaManager startSingle(String address, String image) {
        BleTransport transport = new BleTransport(address);
        transport.setLinkMode(1);
        FotaManager manager = new FotaManager(deviceManager, transport);
        manager.setDeviceAddress(address);
        manager.addListener(listener);
        manager.setCommandListener(commandListener);
        manager.setFilePath(path(image));
        manager.setDeviceAddress(address);
        manager.setChannelMode(1);
        manager.start(30, false, false, false, 4);
        return manager;
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out; events: " + events, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
    }

    /** Each frame the earbuds got, as its command id and payload in hex */
    private static List<String> frames(EarbudsDevice buds) {
        List<String> frames = new ArrayList<>();
        for (byte[] frame : buds.getFrames()) {
            String payload = HexUtil.toHexCompact(Arrays.copyOfRange(frame, 6, frame.length));
            frames.add(String.format("%02X%02X %s", frame[5], frame[4], payload).trim());
        }
        return frames;
    }

    private static List<String> ids(List<String> frames) {
        List<String> ids = new ArrayList<>();
        for (String frame : frames) {
            ids.add(frame.substring(0, 4));
        }
        return ids;
    }

    /** A write command's payload: storage 0, the page count, then per page CRC byte, address, data */
    private static String write(byte[] image, int partition, int... offsets) {
        StringBuilder payload = new StringBuilder(String.format("00%02X", offsets.length));
        for (int offset : offsets) {
            byte[] page = Arrays.copyOfRange(image, offset, offset + 256);
            Crc16 crc = new Crc16((byte) 0);
            crc.update(page);
            payload.append(String.format("%02X", crc.getValue() & 0xFF))
                    .append(HexUtil.toHexCompact(HexUtil.intToBytesLE(partition + offset)))
                    .append(HexUtil.toHexCompact(page));
        }
        return payload.toString();
    }

    private static int[] pages(int from, int count) {
        int[] offsets = new int[count];
        for (int i = 0; i < count; i++) {
            offsets[i] = from + i * 256;
        }
        return offsets;
    }

    @Test
    public void singleUpdateRunsFromQueryToCommit() throws Exception {
        byte[] image = image("single.bin", 1);
        EarbudsDevice buds = earbuds(SINGLE, "00:11:22:33:AA:01");
        FotaManager manager = startSingle("00:11:22:33:AA:01", "single.bin");
        waitFor(() -> events.contains("ready to commit"));
        // As applyNewFirmware: the earbuds commit, reboot and come back with state 0x0101.
        manager.startCommitProcess(30);
        waitFor(() -> events.contains("committed"));

        assertEquals(Arrays.asList("version 0 1.0", "AGENT 49", "AGENT 99", "AGENT 100", "ready to commit",
                "version 0 1.0", "committed"), events);
        assertEquals(Arrays.asList(
                "0CD6 00", "1C07 00", "1C04",
                "1C00 00", "1C08 0100", "1C1C 00",
                "0433 00000000200000200000",
                "0431 00000010200000010000", "0431 00000000200000100000",
                "1C0A", "1C06 0002",
                "0404 000010000000002000", "0404 000010000000102000",
                "1C06 0102", "1C06 1002",
                "0402 " + write(image, 0x200000, pages(0, 16)), "0402 " + write(image, 0x200000, 0x1000),
                "1C01 010000", "1C06 1102", "1C04",
                "0CD6 00", "1C02 00",
                "0CD6 00", "1C07 00", "1C04"), frames(buds));
    }

    /**
     * Earbuds that hold the image already, whose middle block is blank (0xFF): each 4 KiB group and
     * the last block compare equal, so nothing is erased or written.
     */
    @Test
    public void imageTheEarbudsHoldWithABlankBlockIsNotWrittenAgain() throws Exception {
        byte[] image = new byte[0x2100];
        new Random(6).nextBytes(image);
        Arrays.fill(image, 0x1000, 0x2000, (byte) 0xFF);
        Files.write(new File(folder.getRoot(), "blank.bin").toPath(), image);
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        String first = HexUtil.toHexString(sha.digest(Arrays.copyOfRange(image, 0, 0x1000)));
        String last = HexUtil.toHexString(sha.digest(Arrays.copyOfRange(image, 0x2000, 0x2100)));
        EarbudsDevice buds = earbuds("0431 00 00 00 00 20 00 = 05 5D len 31 04 00 req[6..15] " + first + "\n"
                + "0431 00 00 00 20 20 00 = 05 5D len 31 04 00 req[6..15] " + last + "\n" + SINGLE,
                "00:11:22:33:AA:06");
        startSingle("00:11:22:33:AA:06", "blank.bin");
        waitFor(() -> events.contains("ready to commit"));
        List<String> ids = ids(frames(buds));
        assertFalse(ids.contains("0404"));
        assertFalse(ids.contains("0402"));
    }

    @Test
    public void partitionTooSmallAndFailedWriteStopTheRun() throws Exception {
        image("single.bin", 2);
        // A 0x2000-byte partition holds 0x1000 bytes of image: the 0x2000 this one takes is too many.
        EarbudsDevice small = earbuds("1C00 = 05 5B len 00 1C 00 00 00 00 00 20 00 00 20 00 00\n" + SINGLE,
                "00:11:22:33:AA:02");
        startSingle("00:11:22:33:AA:02", "single.bin");
        waitFor(() -> frames(small).contains("1C03 070101"));
        assertEquals("error FOTA_BIN_FILE_SIZE_TOO_LARGE", events.get(events.size() - 1));
        assertEquals(Arrays.asList("0CD6", "1C07", "1C04", "1C00", "1C03"), ids(frames(small)));

        // The first write command fails (status 01): the run ends with ERROR_STATUS, nothing more
        // is written.
        events.clear();
        EarbudsDevice failing = earbuds("0402 = 05 5B len 02 04 01 req[6] 01 req[9..12]\n" + SINGLE,
                "00:11:22:33:AA:03");
        startSingle("00:11:22:33:AA:03", "single.bin");
        waitFor(() -> frames(failing).contains("1C03 070101"));
        assertEquals("error ERROR_STATUS", events.get(events.size() - 1));
        List<String> ids = ids(frames(failing));
        assertEquals(Arrays.asList("0402", "1C03"), ids.subList(ids.size() - 2, ids.size()));
        assertFalse(ids.contains("1C01"));
    }

    @Test
    public void userCancelStopsTheRunAndTellsTheEarbuds() throws Exception {
        image("single.bin", 3);
        // The erase is never answered, so the run waits there when the user cancels.
        EarbudsDevice buds = earbuds("0404 =\n1C03 = 05 5B len 03 1C 00\n" + SINGLE, "00:11:22:33:AA:04");
        FotaManager manager = startSingle("00:11:22:33:AA:04", "single.bin");
        waitFor(() -> ids(frames(buds)).contains("0404"));
        // As stopDataTransfer: the cancel goes out 2 s later, and the run ends with USER_CANCELED
        // once its reply is in and the retry time has run out.
        manager.cancel();
        waitFor(() -> events.contains("error USER_CANCELED"));
        List<String> frames = frames(buds);
        assertEquals("1C03 070100", frames.get(frames.size() - 1));
        assertEquals(1, ids(frames).stream().filter("0404"::equals).count());
    }

    @Test
    public void relayUpdateWritesThePartnerThroughTheAgentAndCommits() throws Exception {
        byte[] main = image("main.bin", 4);
        byte[] relay = image("relay.bin", 5);
        String address = "00:11:22:33:AA:05";
        EarbudsDevice buds = earbuds(RELAY, address);
        // As RelayFotaControl: initManager, setFilePath (main = left, relay = right), startTransfer.
        BleTransport transport = new BleTransport(address);
        transport.setLinkMode(1);
        RelayFotaManager manager = new RelayFotaManager(deviceManager, transport);
        manager.setDeviceAddress(address);
        manager.addListener(listener);
        manager.setCommandListener(commandListener);
        manager.setFilePaths(path("main.bin"), path("relay.bin"));
        manager.setDeviceAddress(address);
        manager.setChannelMode(1);
        manager.start(30, false, true, false, 4);
        waitFor(() -> events.contains("ready to commit"));
        manager.startCommitProcess(30);
        waitFor(() -> events.contains("committed"));

        assertEquals(Arrays.asList("version 0 1.0", "AGENT 49", "AGENT 99", "AGENT 100",
                "PARTNER 49", "PARTNER 99", "PARTNER 100", "PARTNER 100", "ready to commit",
                "version 0 1.0", "committed"), events);
        List<String> frames = frames(buds);
        assertEquals(Arrays.asList(
                "0CD6", "1C07", "1C04",
                // both earbuds: partition, start, erase status, compare, erase, agent write, check
                "1C00", "1C08", "1C1C", "0433", "0433", "0431", "0431", "0431", "0431", "1C0A",
                "0433", "0433", "1C06", "0D01", "0432", "0432", "1C06", "0D01", "1C06", "0402", "0402",
                "1C01", "1C06", "1C04",
                // relay: the partner's image and state through the agent
                "1C06", "0D01", "0D01", "1C01", "0D01", "1C01", "1C06", "1C04",
                "0CD6", "1C11",
                "0CD6", "1C07", "1C04"), ids(frames));
        assertEquals("1C00 01", frames.get(3));
        assertEquals("1C08 0300", frames.get(4));
        // state 0x0300 on the partner, relayed with the partner header 05 00
        assertEquals("0D01 0500155A0400061C0003", frames.get(16));
        assertEquals("0432 000010000000002000000010000000003000", frames.get(17));
        assertEquals("0402 " + write(main, 0x200000, 0x1000), frames.get(23));
        assertEquals("1C01 010000", frames.get(24));
        // the partner's image: its first 16 pages at its own partition, inside the relay command
        assertEquals("0D01 0500155A54100204" + write(relay, 0x300000, pages(0, 16)), frames.get(28));
        assertEquals("1C01 010100", frames.get(30));
    }
}
