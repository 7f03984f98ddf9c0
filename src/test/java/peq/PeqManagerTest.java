/*
 * Tests PeqManager over a classic host that setUp connects to an EarbudsDevice, whose ReplyTable
 * answers each request by its id and leading payload bytes. The listener turns stage callbacks
 * into "completed", "failed" or "timeout" strings and keeps loaded UI data objects. Tests wait on
 * those strings through waitFor. Most tests first run readRecords, which reads and parses the EQ
 * records. They then drive one PeqManager operation and check its output. framesFrom renders the
 * frames written from a given index as the id followed by the payload bytes, so expected traffic
 * can be listed as text.
 */
package peq;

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
import audio.SampleRate;
import earbuds.EarbudsDevice;
import earbuds.ReplyTable;
import lorvevel.host.AbstractHost;
import lorvevel.host.HostStateListener;
import peqdata.PeqBand;
import peqdata.PeqBandList;
import peqdata.PeqUiExtData;
import transport.ClassicTransport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * PeqManager against the earbuds stand-in, driven as PeqSettingsController drives it. The device
 * holds an A2DP audio path to EQ records at NV F110: presets 1 and 2 and custom slot 0 (subset
 * F27C, category 101), whose UI data is one peaking band (1000 Hz, bandwidth 500, +6 dB) and whose
 * UI ext data is category 101, rates 44.1k and 48k, one band, gain 2.5 dB; preset 2 runs.
 */
@RunWith(RobolectricTestRunner.class)
public class PeqManagerTest {
    private static final String ADDRESS = "00:11:22:33:AA:10";
    private static final String RECORDS = "03 00 01 00 00 00 01 F1 01 00 00 00 02 F1 01 00 00 00 7C F2";
    /**
     * "len" is filled with the count of the bytes that follow it, and req[a..b] copies bytes of
     * the request frame into the reply, so relayed 0D01 replies echo what was sent.
     */
    private static final String TABLE = "0A00 33 F2 = 05 5B len 00 0A 06 00 01 00 00 00 10 F1\n"
            + "0A00 10 F1 = 05 5B len 00 0A 14 00 " + RECORDS + "\n"
            + "0A00 60 F2 = 05 5B len 00 0A 0E 00 01 02 00 00 7A 44 00 00 FA 43 00 00 C0 40\n"
            + "0A00 68 F2 = 05 5B len 00 0A 12 00 65 00 00 00 00 00 00 00 18 00 00 00 01 00 FA 00 00 00\n"
            + "0A00 A0 EF = 05 5B len 00 0A 14 00 03 00 01 00 00 00 01 F1 01 00 00 00 02 F1 01 00 09 00 7C F2\n"
            + "0901 00 00 = 05 5B len 01 09 00 00 00 02\n"
            + "0900 = 05 5B len 00 09 00 00 00\n"
            + "0E03 = 05 5B len 03 0E 00\n"
            + "0A03 = 05 5B len 03 0A 00\n"
            + "0A01 = 05 5B len 01 0A 00\n"
            + "09FD = 05 5B len FD 09 00\n"
            + "0D00 = 05 5B len 00 0D 05 04\n"
            + "0D01 = 05 5D len 01 0D req[6..7] 05 5B 03 00 req[12..13] 00\n"
            + "0D01 05 04 15 5A 04 00 03 0A = 05 5D len 01 0D 05 04 05 5B 03 00 03 0A 00\n";

    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Holds the PeqBandList and then the PeqUiExtData in the order they load; the first test reads
     * them back by index 0 and 1.
     */
    private final List<Object> loaded = new CopyOnWriteArrayList<>();
    private EarbudsDevice buds;
    private PeqManager peq;

    /**
     * Stages arrive as enum names, so waits match strings such as "completed GetEqSetting" or
     * "failed UpdateAndSave".
     */
    private final PeqFlowListener listener = new PeqFlowListener() {
        @Override public void onActionCompleted(PeqManager.PeqStage stage) { events.add("completed " + stage); }
        @Override public void onActionError(PeqManager.PeqStage stage) { events.add("failed " + stage); }
        @Override public void onResponseTimeout(String stage) { events.add("timeout " + stage); }
        @Override public void onLoadPeqUiData(PeqBandList data) { loaded.add(data); }
        @Override public void onLoadPeqUiExtData(PeqUiExtData data) { loaded.add(data); }
        // As the controller does: the reset goes on once the default records are read.
        @Override public void onLoadBackupPeqSubContent() { peq.resetPeqSetting(101, PeqManager.PeqRole.DUAL); }
    };

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        DeviceManager manager = new DeviceManager(app);
        buds = new EarbudsDevice(ReplyTable.parse(TABLE));
        buds.attach(ADDRESS);
        HashMap<String, HostStateListener> listeners = new HashMap<>();
        listeners.put("test", new HostStateListener() {
            @Override public void onHostConnected() { manager.isLinked(ADDRESS); }
            @Override public void onHostInitialized() { events.add("initialized"); }
            @Override public void onHostWaitingConnectable() { }
            @Override public void onHostDisconnected() { }
            @Override public void onHostError(int code) { }
        });
        ClassicTransport transport = new ClassicTransport(ADDRESS);
        AbstractHost host = manager.connectClassic(transport, listeners);
        // PeqManager gets the host and transport of the same link before its init has finished;
        // setUp waits for onHostInitialized only after the listener is added, so every test starts
        // on an initialized host.
        peq = new PeqManager(ADDRESS, host, transport);
        peq.addListener("test", listener);
        peq.setRetryOnError(true);
        waitFor(() -> events.contains("initialized"));
    }

    @After
    public void tearDown() {
        // Runs after every test, including those that never started a PEQ operation.
        peq.destroy();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            Thread.sleep(5);
        }
    }

    private static byte[] hex(String text) {
        String[] parts = text.split(" ");
        byte[] bytes = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            bytes[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return bytes;
    }

    /** The frames the host wrote since the given one, as "id payload" text. */
    private List<String> framesFrom(int first) {
        List<String> frames = new ArrayList<>();
        List<byte[]> all = buds.getFrames();
        for (byte[] frame : all.subList(first, all.size())) {
            StringBuilder text = new StringBuilder(String.format("%02X%02X", frame[5], frame[4]));
            for (int i = 6; i < frame.length; i++) {
                text.append(String.format(" %02X", frame[i]));
            }
            frames.add(text.toString());
        }
        return frames;
    }

    /** The EQ records read and parsed, as the controller does on GetEqSetting's completion. */
    private void readRecords() throws InterruptedException {
        peq.getEqSetting();
        waitFor(() -> events.contains("completed GetEqSetting"));
        // With RECORDS as the device's reply, parseEqRecords must return 2.
        assertEquals(2, peq.parseEqRecords());
    }

    @Test
    public void eqRecordsAndTheCustomSettingAreReadFromTheDevice() throws Exception {
        readRecords();
        assertEquals(3, peq.peqData.size());
        assertEquals(Arrays.asList(1, 2, 101), Arrays.asList(peq.peqData.getEntry(0).categoryId,
                peq.peqData.getEntry(1).categoryId, peq.peqData.getEntry(2).categoryId));
        // indexOfCategory counts from one while getEntry counts from zero: category 101 is entry 2
        // but position 3.
        assertEquals(3, peq.peqData.indexOfCategory(101));
        assertEquals(2, peq.getRunningIndex());

        peq.loadUiData(peq.peqData.getEntry(2).contentIndex, PeqManager.PeqRole.AGENT);
        waitFor(() -> events.contains("completed LoadUiData"));
        // The two reads of readRecords come first, then the 0901 query, then the reads of the UI
        // data and the UI ext data.
        assertEquals(Arrays.asList("0A00 33 F2 E8 03", "0A00 10 F1 E8 03", "0901 00 00",
                "0A00 60 F2 E8 03", "0A00 68 F2 E8 03"), framesFrom(0));
        PeqBand band = ((PeqBandList) loaded.get(0)).getBands().get(0);
        // The band is reported with quality 2, which is 1000 Hz divided by the stored bandwidth of
        // 500.
        assertEquals(Arrays.asList(true, (byte) 2, 1000f, 2f, 6f),
                Arrays.asList(band.isUsed(), band.getType(), band.getFrequency(), band.getQuality(), band.getGain()));
        PeqUiExtData ext = (PeqUiExtData) loaded.get(1);
        // Category 101 arrives as 65 00 00 00 in the ext reply, and the sample rate field as 0x18.
        assertEquals(Arrays.asList(101, 0, 0x18, (short) 1, 2.5f), Arrays.asList(ext.getCategoryId(), ext.getIndex(),
                ext.getSampleRate(), ext.getBandCount(), ext.getLeftGain()));
    }

    @Test
    public void presetIsSelectedByItsPosition() throws Exception {
        readRecords();
        int sent = buds.getFrames().size();
        // Preset 2 sits at position 2, and that position is the last payload byte of the 0900
        // frame; a 0901 query follows it.
        peq.setPeqGroupIdx((byte) peq.peqData.indexOfCategory(2));
        waitFor(() -> events.contains("completed SetPEQGroupIdx"));
        assertEquals(Arrays.asList("0900 00 00 02", "0901 00 00"), framesFrom(sent));
        // The length 05 00 counts 2 id bytes plus the 3 payload bytes.
        assertArrayEquals(hex("05 5A 05 00 00 09 00 00 02"), buds.getFrames().get(sent));
    }

    /**
     * A peaking band of +6 dB at 1000 Hz (Q 2) at 48 kHz goes out as one biquad whose response is
     * +6 dB at 1000 Hz and 0 dB at DC; the save writes UI data, UI ext data, coefficients and
     * records, each after a reclaim of its size, and selects the slot's position.
     */
    @Test
    public void customEqIsComputedSentAndSaved() throws Exception {
        readRecords();
        int sent = buds.getFrames().size();
        peq.setSampleRateGains(new HashMap<>(Collections.singletonMap(SampleRate.R48, 48000.0)));
        // Bandwidth 500 at 1000 Hz gives Q 2, the quality the class comment names.
        PeqBandList bands = new PeqBandList(new PeqBand[]{new PeqBand((byte) 2, 1000f, 500f, 6f, (byte) 1)});
        PeqUiExtData ext = new PeqUiExtData();
        ext.setCategoryId(101);
        ext.setSampleRates(48000);
        ext.setBandCount((short) 1);
        // True means the update was accepted. The last argument, 3, is the position selected at
        // the end of the save (frame 15, "0900 00 00 03").
        assertTrue(peq.updateAndSave(0, bands, ext, PeqManager.PeqRole.AGENT, true, (byte) 3));
        waitFor(() -> events.contains("completed UpdateAndSave"));

        List<String> frames = framesFrom(sent);
        List<String> ids = new ArrayList<>();
        for (String frame : frames) {
            ids.add(frame.substring(0, 4));
        }
        assertEquals(Arrays.asList("0E03", "0A03", "0A01", "0A03", "0A01", "0A00", "0A00", "0A03", "0A01",
                "0A03", "0A01", "0A03", "09FD", "0A00", "0A00", "0900", "0901"), ids);
        // Realtime: 00 | one block | 00 00 | R48 (id 4), one biquad, five coefficients.
        byte[] realtime = Arrays.copyOfRange(buds.getFrames().get(sent), 6, 35);
        assertArrayEquals(hex("00 01 00 00 00 04 00 01 00"), Arrays.copyOfRange(realtime, 0, 9));
        // Each coefficient is a little-endian int divided by 2^24, so 0x01000000 reads as 1.0.
        ByteBuffer coefs = ByteBuffer.wrap(realtime, 9, 20).order(ByteOrder.LITTLE_ENDIAN);
        double[] c = new double[5];
        for (int i = 0; i < 5; i++) {
            c[i] = coefs.getInt() / (double) (1 << 24);
        }
        // w = 2π·1000/48000 ≈ 0.1309 rad; the response must be within 0.01 dB of +6 there and of 0
        // at w = 0.
        assertEquals(6.0, gainDb(c, 2 * Math.PI * 1000 / 48000), 0.01);
        assertEquals(0.0, gainDb(c, 0), 0.01);

        // substring(8) drops "0E03 00 ", the id and the first payload byte, leaving the
        // coefficient bytes that the coefficient and 09FD writes must repeat.
        String coefPayload = frames.get(0).substring(8);
        // The reclaim of 0x0E = 14 bytes matches the 14-byte UI data write that follows.
        assertEquals("0A03 0E 00", frames.get(1));
        assertEquals("0A01 60 F2 01 02 00 00 7A 44 00 00 FA 43 00 00 C0 40", frames.get(2));
        // The UI ext write is 18 bytes, the 0x12 the table's read reports, and carries 80 BB,
        // which is 48000 little-endian as set on ext.
        assertEquals("0A01 68 F2 65 00 00 00 00 00 00 00 80 BB 00 00 01 00 00 00 00 00", frames.get(4));
        assertEquals("0A01 7C F2 " + coefPayload, frames.get(8));
        assertEquals("0A01 10 F1 " + RECORDS, frames.get(10));
        assertEquals("0A03 06 00", frames.get(11));
        assertEquals("09FD 00 " + coefPayload, frames.get(12));
        assertEquals("0900 00 00 03", frames.get(15));
    }

    /** |H(e^jw)| in dB of the biquad b0, b1, b2, a1, a2. */
    private static double gainDb(double[] c, double w) {
        // The numerator and denominator are evaluated at z = e^{jw}: real parts use cos, imaginary
        // parts -sin. 10·log10 of the squared ratio equals 20·log10 |H|, and at w = 0 it reduces
        // to (b0 + b1 + b2) / (1 + a1 + a2).
        double nr = c[0] + c[1] * Math.cos(w) + c[2] * Math.cos(2 * w);
        double ni = -c[1] * Math.sin(w) - c[2] * Math.sin(2 * w);
        double dr = 1 + c[3] * Math.cos(w) + c[4] * Math.cos(2 * w);
        double di = -c[3] * Math.sin(w) - c[4] * Math.sin(2 * w);
        return 10 * Math.log10((nr * nr + ni * ni) / (dr * dr + di * di));
    }

    /**
     * Category 101 is reset on both buds: its record (the third) is taken from the default records
     * of the backup subset, written locally and relayed to the partner, and the third EQ selected.
     */
    @Test
    public void customCategoryIsResetOnBothBuds() throws Exception {
        readRecords();
        int sent = buds.getFrames().size();
        // Completion is awaited as ResetPEQSetting, which the listener starts once the backup
        // records have loaded.
        peq.cancelStage();
        waitFor(() -> events.contains("completed ResetPEQSetting"));
        // These differ from RECORDS only in the third record, 09 00 in place of 00 00; the first
        // two records are kept as they were.
        String records = "03 00 01 00 00 00 01 F1 01 00 00 00 02 F1 01 00 09 00 7C F2";
        List<String> frames = framesFrom(sent);
        // The reclaim of 0x14 = 20 bytes matches the 20 record bytes written next.
        assertEquals(Arrays.asList("0A00 A0 EF E8 03", "0A03 14 00", "0A01 10 F1 " + records, "0D00"),
                frames.subList(0, 4));
        // The relayed frame holds a whole inner frame: 5A, length 04 (2 id bytes plus 14 00), id
        // 03 0A, then the same 20-byte reclaim.
        assertEquals("0D01 05 04 15 5A 04 00 03 0A 14 00", frames.get(4));
        // The inner length 0x18 = 24 counts the 2 id bytes, the 10 F1 key and the 20 record bytes.
        assertEquals("0D01 05 04 15 5A 18 00 01 0A 10 F1 " + records, frames.get(5));
        assertEquals(Arrays.asList("0A00 33 F2 E8 03", "0A00 10 F1 E8 03", "0900 00 00 03"), frames.subList(6, 9));
    }

    /**
     * Custom 101 into preset 2's place, as the controller's replace asks it: the two records trade
     * places, all three are written back on both buds, and the second EQ is selected.
     */
    @Test
    public void replaceSwapsTheTwoRecords() throws Exception {
        readRecords();
        int sent = buds.getFrames().size();
        // Category 101 takes position 2, preset 2's place, and true reports that the swap went
        // ahead.
        assertTrue(peq.swapGroups(101, peq.peqData.indexOfCategory(2)));
        waitFor(() -> events.contains("completed ReplacePEQSetting"));
        assertEquals(3, peq.peqData.size());
        assertEquals(Arrays.asList(1, 101, 2), Arrays.asList(peq.peqData.getEntry(0).categoryId,
                peq.peqData.getEntry(1).categoryId, peq.peqData.getEntry(2).categoryId));
        // Compared with RECORDS, the second and third records have traded places.
        String records = "03 00 01 00 00 00 01 F1 01 00 00 00 7C F2 01 00 00 00 02 F1";
        List<String> frames = framesFrom(sent);
        assertEquals(Arrays.asList("0A03 14 00", "0A01 10 F1 " + records, "0D00"), frames.subList(0, 3));
        assertEquals("0D01 05 04 15 5A 18 00 01 0A 10 F1 " + records, frames.get(4));
        // After the swap, position 2 holds category 101, and it is the last selection sent.
        assertEquals("0900 00 00 02", frames.get(frames.size() - 1));
    }

    @Test
    public void bandWithQOfZeroIsRefused() throws Exception {
        // readRecords is not called here; the refusal must happen before any frame is written.
        int sent = buds.getFrames().size();
        // The controller stores frequency / Q as the bandwidth, so Q 0 comes in as an infinite one.
        PeqBandList bands = new PeqBandList(new PeqBand[]{new PeqBand((byte) 2, 1000f, 1000f / 0f, 6f, (byte) 1)});
        assertFalse(peq.updateAndSave(0, bands, null, PeqManager.PeqRole.AGENT, false, (byte) 3));
        // subList(1, …) skips the "initialized" entry that setUp waited for, so the refusal must
        // be the only PEQ event.
        assertEquals(Collections.singletonList("failed UpdateAndSave"), events.subList(1, events.size()));
        assertEquals(sent, buds.getFrames().size());
    }
}
