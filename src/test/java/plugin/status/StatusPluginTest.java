/*
 * Drives StatusPlugin end to end. Each test builds a DartSide and an EarbudsDevice that answers
 * from a reply table, attaches the device at a fresh address, and connects over SPP or GATT before
 * calling methods the way Dart does. A table is the test's own entries followed by the default
 * chip entries. check compares each reply and, on a mismatch, lists the frames the earbuds
 * received. The update tests make bins with image, run them through runOta and read the written
 * data back with written. tearDown destroys the SDK singleton after each test, so the next test
 * starts without the previous device.
 */
package plugin.status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import earbuds.EarbudsDevice;
import earbuds.ReplyTable;

import app.fota.util.HexUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

/**
 * The plugin's jobs as Dart calls them on the app's activity, over an AB1568 pair (the earbuds
 * stand-in answering from a reply table); the updates also over 155x, 1562 and relay earbuds.
 */
@RunWith(RobolectricTestRunner.class)
public class StatusPluginTest {
    /**
     * Static because JUnit makes a new instance for each test. The count gives every connect in
     * the run a new address, the first being 00:11:22:33:DD:01.
     */
    private static int links;
    private EarbudsDevice buds;
    private DartSide dart;
    private String address;

    /** Chip name CHIP, NVDM version 1, earbuds; the agent is the right bud, with a partner. */
    private static final String AB1568 = "0A00 02 10 = 05 5B len 00 0A CHIP\n"
            + "0A00 01 10 = 05 5B len 00 0A 01 00 01\n"
            + "0A00 B0 F2 = 05 5B len 00 0A 28 00 01" + " 00".repeat(39) + "\n"
            + "0CD4 = 05 5B len D4 0C 00 01\n"
            + "0D00 = 05 5B len 00 0D 04 00 05 09\n"
            + "0D01 = 05 5D len 01 0D req[6..7] 05 5B 03 00 req[12..13] 00\n";

    /** Starts the app and connects to the earbuds (answering from table) over type; waits for 1012. */
    private void connect(String type, String table) {
        // Uses the default chip name AB1568.
        connect(type, "AB1568", table);
    }

    /** As connect, with chip's name as the chip name read; table's entries answer before the others. */
    private void connect(String type, String chip, String table) {
        // Each connect builds a new DartSide and activity, so no events carry over from a previous
        // connect.
        dart = new DartSide(event -> { });
        // CHIP becomes the name's length as two hex digits plus 00, then the name's bytes. For
        // "AB1568" the length is 6, giving "06 00 " before its hex; "AB1568_DUAL_CHIP" gives "10
        // 00 ".
        buds = new EarbudsDevice(ReplyTable.parse(table + AB1568.replace("CHIP", String.format("%02X 00 ", chip.length()) + HexUtil.toHexString(chip.getBytes()))));
        // Incremented before formatting, so no two connects share an address.
        address = String.format("00:11:22:33:DD:%02X", ++links);
        try {
            // attach can throw IOException, which is rethrown as AssertionError so the test stops
            // right there.
            buds.attach(address);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        reconnect(type);
    }

    /** Connects to the earbuds over type and waits for 1012. */
    private void reconnect(String type) {
        // Cleared first, so the wait below only counts a 1012 from this connection and not one
        // from an earlier connect in the same test.
        dart.events.clear();
        // connectDevice itself must answer true; the link coming up is seen later as event 1012.
        assertEquals(true, dart.call("connectDevice", "deviceId", address, "type", type));
        long end = System.currentTimeMillis() + 10000;
        while (!dart.events.contains(1012) && System.currentTimeMillis() < end) {
            // Polls in 20 ms steps for up to 10 s. If 1012 never comes, the assertion below
            // reports the events that were seen.
            DartSide.idle(20);
        }
        assertTrue(dart.events.toString(), dart.events.contains(1012));
        // The connector reads the TWS status after 1012; the calls follow a TWS read of their own.
        assertEquals(true, dart.call("getEarphonesConnectionState"));
    }

    /** As the app does when it closes: the SDK lets go of the device and its managers. */
    @org.junit.After
    public void tearDown() {
        // Runs after every test. refusedAndUnhandledCallsAnswerAndTheNextRuns also calls it
        // between chips, so each connect there starts the SDK afresh.
        app.lorvevel.control.LorvevelSdkManager.getInstance().destroy();
    }

    /** Calls method and checks its reply; a failure lists the frames the earbuds got. */
    private void check(Object expected, String method, Object... args) {
        // Arguments go through DartSide.map, so a call with no arguments sends an empty map.
        // assertEquals uses equals: an Integer 5 reply differs from an expected 5L, while List.of
        // matches any list with equal items.
        Object reply = dart.call(method, args);
        // The frames are gathered after the reply, so the list includes the frames this call
        // caused.
        StringBuilder frames = new StringBuilder(method);
        for (byte[] frame : buds.getFrames()) {
            frames.append("\n").append(HexUtil.toHexString(frame));
        }
        assertEquals(frames.toString(), expected, reply);
    }

    @Test
    public void battery() {
        connect("SPP", "0CD6 00 = 05 5D len D6 0C 00 00 5A\n0CD6 01 = 05 5D len D6 0C 00 01 46\n");
        // The two answers come from table entries that differ in one request byte, and the reply
        // must be the list [90, 70].
        check(List.of(90, 70), "gettingBattery");
    }

    @Test
    public void twsAndVersions() {
        connect("SPP", INFO);
        check(Map.of("primaryConnected", true, "twsRightSide", true), "initDeviceInfo");
        check(Map.of("primaryIp", "1.0.0", "secondaryIp", "1.0.1"), "getFwVersion");
        check(true, "getEarphonesConnectionState");
        check("STEREO_RIGHT", "checkChannel");
        // A null success ends the wait in DartSide.call, so null here means the plugin answered
        // null, not that it stayed silent.
        check(null, "getTwsStatus");
        check("EARBUDS", "getDeviceType");
    }

    @Test
    public void connectOverGattAndDisconnect() {
        connect("GATT", "");
        // Answers true while the GATT link is up.
        check(true, "getDeviceManagerStatus");
        check(true, "disConnect");
        // Gives the disconnect events time to arrive. The list must match in full and in order,
        // from connect to disconnect.
        DartSide.idle(500);
        assertEquals(List.of(1011, 1012, 1021, 1022), dart.events);
    }

    @Test
    public void disconnectLeavesNoControlAndAReconnectIdentifiesAgain() {
        // The agent's version reads 1.0.0 the first time, 2.0.0 after.
        connect("SPP", "1C07 00 = 05 5D len 07 1C 00 00 05 31 2E 30 2E 30 once\n1C07 00 = 05 5D len 07 1C 00 00 05 32 2E 30 2E 30\n" + INFO);
        check(Map.of("primaryIp", "1.0.0", "secondaryIp", "1.0.1"), "getFwVersion");
        check(true, "disConnect");
        DartSide.idle(500);
        check(false, "getDeviceManagerStatus");
        // After disConnect the plugin has no device, so a device call answers NO_CONTROL instead
        // of reaching the earbuds.
        check("error NO_CONTROL: No device is connected", "gettingBattery");
        reconnect("SPP");
        // reconnect cleared events, so only the second connection's events are listed.
        assertEquals(List.of(1011, 1012), dart.events);
        // A different agent version after the reconnect shows that the versions were read again,
        // not kept from before.
        check(Map.of("primaryIp", "2.0.0", "secondaryIp", "1.0.1"), "getFwVersion");
    }

    @Test
    public void rawCommandAnswersAsAnEvent() {
        connect("SPP", "");
        check(true, "GMLorvevelSDKPlugin.sendRawData", "rawData", HexUtil.hexStringToBytes("05 5A 02 00 D4 0C"));
        // Takes the newest event, so this relies on the raw reply being the last event to arrive
        // before check returns.
        Map<?, ?> event = (Map<?, ?>) dart.events.get(dart.events.size() - 1);
        assertEquals("receiveRawDataNotification", event.get("name"));
        assertEquals("05 5B 04 00 D4 0C 00 01", HexUtil.toHexString((byte[]) event.get("data")));
    }

    @Test
    public void bluetoothStateAndDeviceLists() {
        // No connect here; only the Bluetooth adapter is used, so no earbuds are set up.
        dart = new DartSide(event -> { });
        android.bluetooth.BluetoothAdapter adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        // One bonded device, which getSppBlueList must list first, by its address.
        org.robolectric.Shadows.shadowOf(adapter).setBondedDevices(java.util.Set.of(adapter.getRemoteDevice("00:11:22:33:44:55")));
        assertEquals(true, dart.call("blueDisAble"));
        assertEquals("00:11:22:33:44:55", ((Map<?, ?>) ((List<?>) dart.call("getSppBlueList")).get(0)).get("address"));
    }

    @Test
    public void appSettingsAndHomeOpen() {
        dart = new DartSide(event -> { });
        assertEquals(true, dart.call("openAppSetting"));
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                org.robolectric.Shadows.shadowOf(dart.activity).getNextStartedActivity().getAction());
        assertEquals(true, dart.call("backToHome"));
        assertTrue(org.robolectric.Shadows.shadowOf(dart.activity).getNextStartedActivity().hasCategory(android.content.Intent.CATEGORY_HOME));
    }

    /**
     * A call without the argument its job checks: the plugin answers nothing where StatusPlugin
     * checks it, an error where the controller does.
     */
    @Test
    public void callsWithoutTheirArgument() {
        connect("SPP", "");
        for (String method : List.of("getOnePairedDeviceInfo", "setDeviceName", "setAncStatus", "setAmbientMode", "selectEq",
                "setSingleGesTure", "setTouchState", "setAutoPowerOff", "setDualDevice", "updateOta")) {
            // Waits only 300 ms, since getting no reply is the expected result. The arguments are
            // null, not an empty map.
            assertEquals(method, DartSide.NO_REPLY, dart.call(300, method, null));
        }
        // Checks done by the controller answer with an error, unlike the silent cases in the loop
        // above.
        assertEquals("error BAD_ARGUMENT: deviceId is missing", dart.call("connectDevice", "type", "GATT"));
        assertEquals("error BAD_ARGUMENT: rawData is missing", dart.call("GMLorvevelSDKPlugin.sendRawData"));
    }

    @Test
    public void anc() {
        connect("SPP", "0901 05 00 = 05 5B len 01 09 05 00 00 02\n0901 07 00 = 05 5B len 01 09 07 00 00 96 00\n0E06 = 05 5B len 06 0E 00 req[7]\n0E06 00 0F = 05 5B len 06 0E 00 0F req[8..9]\n");
        // gain is compared as the Double 1.0, so a Float or Integer reply would not match.
        check(Map.of("ancMode", 0, "filter", 2, "gain", 1.0), "getAncSetting");
        check(2, "getAncStatus");
        check(true, "setAncStatus", "cmd", 1);
        check(true, "changeAncMode", "ancMode", 0, "filterMode", 4, "gain", 1.5);
        // Each set's ANC status goes to Dart as an event: its filter.
        assertEquals(List.of(1011, 1012, 1, 4), dart.events);
    }

    @Test
    public void settings() {
        connect("SPP", "2C83 01 00 = 05 5B len 83 2C 00 01 00 01 00 2C 01\n2C84 01 00 = 05 5B len 84 2C 00 01 00\n"
                + "2C83 02 00 = 05 5B len 83 2C 00 02 00 01\n2C84 02 00 = 05 5B len 84 2C 00 02 00\n"
                + "0901 06 00 = 05 5B len 01 09 06 00 00 01\n");
        // Integer 5; both the getter and the setter answer from the table entries above.
        check(5, "getAutoPowerOff");
        check(true, "setAutoPowerOff", "value", 10);
        check(true, "getWearDet");
        check(true, "setWearDet", "cmd", 0);
        check(true, "getPlayingOrPause");
        check("error NOT_SUPPORTED: The SDK has no mute mode", "getMuteModeStatus");
        check(2, "gameMode");
        // The mute call answers with an error inside the plugin. getPlayStatus reaches
        // notImplemented, which DartSide reports as "not implemented".
        check("not implemented", "getPlayStatus");
    }

    @Test
    public void touch() {
        connect("SPP", "2C83 03 00 = 05 5B len 83 2C 00 03 00 01\n2C84 03 00 = 05 5B len 84 2C 00 03 00\n");
        // The touch state comes back as the Integer 1, not as a boolean.
        check(1, "getTouchState");
        check(true, "setTouchState", "state", false);
        check(true, "setTouchPanel", "cmd", 1);
    }

    @Test
    public void ambientAndSidetone() {
        connect("SPP", "2C83 05 00 = 05 5B len 83 2C 00 05 00 01\n2C83 06 00 = 05 5B len 83 2C 00 06 00 2C 01\n"
                + "2C83 08 00 = 05 5B len 83 2C 00 08 00 01\n2C84 08 00 = 05 5B len 84 2C 00 08 00\n");
        // level must equal the Integer 300 and on the Boolean true.
        check(Map.of("on", true, "level", 300), "getSideToneStatus");
        check(1, "getAmbientMode");
        check(true, "setAmbientMode", "cmd", 0);
    }

    /**
     * On AB155x and AB1562: a value a set doesn't handle is cancelled, a refused ANC off and a
     * refused smart switch set fail, and the call after each gets its own answer; a call the chip
     * lacks answers NOT_SUPPORTED.
     */
    @Test
    public void refusedAndUnhandledCallsAnswerAndTheNextRuns() {
        // Each row holds the chip name, then the stage names expected in the refused ANC off and
        // refused smart switch errors.
        String[][] chips = {{"AB1558", "StageQueryDeviceInfo", "StageSetScanEnable"},
            {"AB1562", "AncOffCommand", "SetGameMode"}};
        for (String[] chip : chips) {
            // A fresh connect for each chip: a new DartSide, a new address from links and a new
            // EarbudsDevice carrying this chip's name.
            connect("SPP", chip[0], "0901 06 00 = 05 5B len 01 09 06 00 00 01\n0E06 00 0B = 05 5B len 06 0E 01 0B\n"
                    + "1101 = 05 5B len 01 11 01\n0A00 B5 F2 = 05 5B len 00 0A 05 00 00 02 00 00 00\n");
            check("error STATUS_CANCEL: CANCEL: Invalid status: 3", "setMode", "cmd", 3);
            // gameMode after each refusal checks that the plugin still answers the call that
            // follows.
            check(2, "gameMode");
            check("error STATUS_FAIL: FAIL: " + chip[1], "setAncStatus", "cmd", 0);
            check(2, "gameMode");
            check("error STATUS_FAIL: FAIL: " + chip[2], "setMode", "cmd", 2);
            check(2, "gameMode");
            check("error NOT_SUPPORTED: Not Support", "getAmbientMode");
            // Frees the SDK before the next chip's connect; @After runs it once more at the end.
            tearDown();
        }
    }

    /** The device info reads: firmware versions 1.0.0 (agent) and 1.0.1 (partner), names "Buds". */
    private static final String INFO = "1C07 00 = 05 5D len 07 1C 00 00 05 31 2E 30 2E 30\n"
            + "1C07 01 = 05 5D len 07 1C 00 01 05 31 2E 30 2E 31\n"
            + "0A00 02 F2 = 05 5B len 00 0A 04 00 42 75 64 73\n0A00 03 F2 = 05 5B len 00 0A 04 00 42 75 64 73\n"
            + "0A00 00 F5 = 05 5B len 00 0A 28 00" + " 30".repeat(40) + "\n"
            + "0D01 05 09 xx 5A xx xx 00 0A 00 F5 = 05 5D len 01 0D 05 09 05 5B 2C 00 00 0A 28 00" + " 30".repeat(40) + "\n";

    @Test
    public void deviceName() {
        connect("SPP", INFO + "0A01 03 F2 = 05 5B len 01 0A 00\n");
        // The name is read from the INFO entries; setDeviceName then answers from the added 0A01
        // entry.
        check("Buds", "getDeviceName");
        check(true, "setDeviceName", "deviceName", "Mine");
    }

    /** A key map: six records of gesture slot, action and flags. */
    private static final String KEYS = "01 0A 00 01 02 53 00 01 02 55 00 01 06 21 00 01 03 22 00 01 07 18 00 01";

    @Test
    public void gestures() {
        connect("SPP", "0A01 = 05 5B len 01 0A 00\n0A09 = 05 5B len 09 0A 00\n"
                + "0A00 E7 F2 = 05 5B len 00 0A 18 00 " + KEYS + "\n"
                + "0D01 05 09 xx 5A xx xx 00 0A E7 F2 = 05 5D len 01 0D 05 09 05 5B 1C 00 00 0A 18 00 " + KEYS + "\n");
        Object gestures = dart.call("getGestureStatus");
        // The whole list is printed on failure; only one entry, gesture 1 with action 1, is
        // required.
        assertTrue(String.valueOf(gestures), ((List<?>) gestures).contains(Map.of("gestureId", 1, "actionId", 1)));
        check(true, "setGesture", "action", "PLAY_PAUSE", "left", true);
        check(true, "setSingleTapDisAble", "isOpen", false, "leftGesture", "NEXT_TRACK", "rightGesture", "NEXT_TRACK");
        check(true, "setLongGesture", "action", "ANC", "left", true, "right", true);
        // An unknown action name answers BAD_ARGUMENT, with the name in the message.
        check("error BAD_ARGUMENT: Unknown action: JUMP/JUMP", "setDoubleGesture", "action", "JUMP", "right", true);
    }

    /** The PEQ reads and writes of the PEQ stack's test (peq.PeqManagerTest). */
    private static final String PEQ = "0A00 33 F2 = 05 5B len 00 0A 06 00 01 00 00 00 10 F1\n"
            + "0A00 10 F1 = 05 5B len 00 0A 14 00 03 00 01 00 00 00 01 F1 01 00 00 00 02 F1 01 00 00 00 7C F2\n"
            + "0A00 60 F2 = 05 5B len 00 0A 0E 00 01 02 00 00 7A 44 00 00 FA 43 00 00 C0 40\n"
            + "0A00 68 F2 = 05 5B len 00 0A 12 00 65 00 00 00 00 00 00 00 18 00 00 00 01 00 2C 01 00 00\n"
            + "0A00 A0 EF = 05 5B len 00 0A 14 00 03 00 01 00 00 00 01 F1 01 00 00 00 02 F1 01 00 09 00 7C F2\n"
            + "0901 00 00 = 05 5B len 01 09 00 00 00 02\n0900 = 05 5B len 00 09 00 00 00\n0E03 = 05 5B len 03 0E 00\n"
            + "0A03 = 05 5B len 03 0A 00\n0A01 = 05 5B len 01 0A 00\n09FD = 05 5B len FD 09 00\n";

    @Test
    public void eq() {
        connect("SPP", PEQ);
        // Only the type is checked; the value is printed if it is not a list.
        Object all = dart.call("getEqSettingList");
        assertTrue(String.valueOf(all), all instanceof List);
        check(2, "getCurrentEqIndex");
        Object mode = dart.call("getEqMode");
        assertEquals(String.valueOf(mode), 2, ((Map<?, ?>) mode).get("categoryId"));
        check(true, "selectEq", "categoryId", 0);
        // gainList mixes an Integer and a Double, and check expects true for it.
        check(true, "addNewEq", "categoryId", 101, "index", 1, "gainList", List.of(3, -2.5));
        check(true, "selectOriginEq", "frequencyList", List.of(1000, 4000), "gainList", List.of(6, -4), "qList", List.of(2, 1),
                "globalGain", 0.0, "originId", 101);
        // The band added to the stored one is a peaking band: its biquad (the second in the first
        // rate's block of the realtime coefficients) passes DC and Nyquist at unity gain.
        byte[] realtime = buds.getFrames().get(buds.getFrames().size() - 1);
        assertTrue(HexUtil.toHexString(realtime), HexUtil.toHexString(realtime).startsWith("05 5A 5F 00 03 0E 00 02 00 00 00")
                && realtime[13] == 2);
        // Reads five little-endian ints from byte 35: c0..c2 are the numerator's b0..b2, and c3
        // and c4 are a1 and a2.
        java.nio.IntBuffer c = java.nio.ByteBuffer.wrap(realtime, 35, 20).order(java.nio.ByteOrder.LITTLE_ENDIAN).asIntBuffer();
        // 2^24 = 16777216 is the unity the ints are scaled against and takes the place of a0.
        double one = 1 << 24;
        // Gain at DC, z = 1: (b0 + b1 + b2) / (a0 + a1 + a2) must be 1 within 0.001. The numerator
        // here is summed in int arithmetic.
        assertEquals(1, (c.get(0) + c.get(1) + c.get(2)) / (one + c.get(3) + c.get(4)), 1e-3);
        // Gain at Nyquist, z = -1: (b0 - b1 + b2) / (a0 - a1 + a2). The cast makes the numerator a
        // double sum.
        assertEquals(1, ((double) c.get(0) - c.get(1) + c.get(2)) / (one - c.get(3) + c.get(4)), 1e-3);
    }

    @Test
    public void multipoint() {
        connect("SPP", "0901 0C 00 = 05 5B len 01 09 0C 00 00 01\n2C84 = 05 5B len 84 2C 00 req[6..7] 00\n");
        // The Integer 1 comes from the 0901 0C 00 entry; the 2C84 entry echoes the set.
        check(1, "getTwoDeviceConnectStatus");
        check(true, "setDualDevice", "value", true);
        // Only cmd is passed and no address, so the plugin answers NOT_SUPPORTED.
        check("error NOT_SUPPORTED: No device address to link", "changeTwoDeviceControl", "cmd", 1);
    }

    /** The hex bytes that image(seed) puts at 256, where a bin's records start. */
    private String header = "";

    /**
     * Makes a 0x1100-byte (4352) bin of Random(seed) bytes with header copied over offset 256. The
     * same seed and header give the same bytes, so image(1) is one image wherever it is used. The
     * file is deleted when the JVM exits.
     */
    private String image(int seed) {
        try {
            java.io.File file = java.io.File.createTempFile("single", ".bin");
            file.deleteOnExit();
            byte[] bytes = new byte[0x1100];
            new java.util.Random(seed).nextBytes(bytes);
            byte[] head = HexUtil.hexStringToBytes(header);
            // Throws if header holds more bytes than remain after offset 256.
            System.arraycopy(head, 0, bytes, 256, head.length);
            java.nio.file.Files.write(file.toPath(), bytes);
            return file.getPath();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * AB155x earbuds, the agent the right bud: its FOTA partition at 0x00200000, the partner's at
     * 0x00300000 (through the relay); erase and write echo the block.
     */
    private static final String FOTA_155X = String.join("\n", "1C00 = 05 5D len 00 1C 00 01 FF 00 00 00 00 20 00 00 00 01 00",
            "0D01 05 09 xx 5A xx xx 00 1C = 05 5D len 01 0D 05 09 05 5D 0F 00 00 1C 00 01 FF 00 00 00 00 30 00 00 00 01 00",
            "1C08 = 05 5B len 08 1C 00 ; 05 5D len 08 1C 00", "1C06 = 05 5B len 06 1C 00",
            "0404 = 05 5D len 04 04 00 req[6..16]", "0402 = 05 5D len 02 04 00 req[6..16]",
            "0D01 05 09 xx 5A xx xx 04 04 = 05 5D len 01 0D 05 09 05 5D 0E 00 04 04 00 req[14..24]",
            "0D01 05 09 xx 5A xx xx 02 04 = 05 5D len 01 0D 05 09 05 5D 0E 00 02 04 00 req[14..24]",
            "1C01 = 05 5B len 01 1C 00 00", "0CD7 = 05 5B len D7 0C 00 ; 05 5D len D7 0C 00 close",
            "1C11 = 05 5B len 11 1C 00 close", "1C02 = 05 5B len 02 1C 00 close") + "\n";

    /**
     * The data of the writes (0x0402, its frame from byte at: 8 when relayed) at address and on,
     * block after block.
     */
    private byte[] written(int at, int address) {
        // Rebuilds the data written in order. A frame counts only if its address equals address
        // plus the bytes kept so far: if the first block at 0x200000 carries N bytes, the next
        // must start at 0x200000 + N. A repeated or out-of-order block is left out, so the result
        // equals the file only when every block arrived in sequence.
        java.io.ByteArrayOutputStream data = new java.io.ByteArrayOutputStream();
        for (byte[] frame : buds.getFrames()) {
            // length > at + 17 requires at least one data byte. Bytes at + 4 and at + 5 hold the
            // 02 04 of 0x0402, and the address runs from at + 9 to at + 12.
            if (frame.length > at + 17 && frame[at + 4] == 0x02 && frame[at + 5] == 0x04
                    && HexUtil.bytesToIntLE(java.util.Arrays.copyOfRange(frame, at + 9, at + 13)) == address + data.size()) {
                data.write(frame, at + 17, frame.length - at - 17);
            }
        }
        return data.toByteArray();
    }

    @Test
    public void otaOnAb155x() throws java.io.IOException {
        connect("GATT", "AB1558", FOTA_155X);
        String bin = image(1);
        runOta(bin, null);
        // Every byte of the bin must have been written, in order, from 0x200000.
        org.junit.Assert.assertArrayEquals(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(bin)), written(0, 0x200000));
    }

    /** Two bins: the right one goes to the agent, the left one through the relay to the partner. */
    @Test
    public void otaOnAb155xWithTwoBins() throws java.io.IOException {
        connect("GATT", "AB1558", FOTA_155X);
        String left = image(1);
        String right = image(2);
        runOta(left, right);
        // The right bin arrives in direct frames at the agent's partition.
        org.junit.Assert.assertArrayEquals(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(right)), written(0, 0x200000));
        // The left bin is read from offset 8 of the relayed frames, at the partner's partition.
        org.junit.Assert.assertArrayEquals(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(left)), written(8, 0x300000));
    }

    @Test
    public void otaOnAb155xEndsAtAFailedWrite() {
        // Only the write's answer changes, so connecting and erasing go as in otaOnAb155x.
        connect("GATT", "AB1558", FOTA_155X.replace("0402 = 05 5D len 02 04 00", "0402 = 05 5D len 02 04 01"));
        // updateOta still answers true; the failure reaches Dart only as an event.
        check(true, "updateOta", "leftBattery", 100, "rightBattery", 100, "leftPath", image(1));
        long end = System.currentTimeMillis() + 30000;
        // Polls every 20 ms, for up to 30 s, until event 107 arrives.
        while (!dart.events.contains(107) && System.currentTimeMillis() < end) {
            DartSide.idle(20);
        }
        // The last two events of the run must be exactly 101 and then 107.
        assertEquals(List.of(101, 107), dart.events.subList(dart.events.size() - 2, dart.events.size()));
    }

    @Test
    public void otaOnAb1562() {
        // The partner (version 1.0.1, through the relay) is there for three TWS reads and the FOTA
        // version query, then gone. The agent is the right bud.
        connect("GATT", "AB1562", "0D00 = 05 5B len 00 0D 04 00 05 09 once\n".repeat(4) + String.join("\n", "0D00 = 05 5B len 00 0D 04 00",
                "0D01 05 09 xx 5A xx xx 07 1C = 05 5D len 01 0D 05 09 05 5D 0B 00 07 1C 00 01 00 05 31 2E 30 2E 31",
                "0D01 05 09 xx 5A xx xx 09 1C = 05 5D len 01 0D 05 09 05 5D 09 00 09 1C 00 01 FF 03 41 42 43",
                "0A03 = 05 5B len 03 0A 00", "0A01 = 05 5B len 01 0A 00",
                "1C00 02 = 05 5D len 00 1C 00 02 FF 00 00 00 00 20 00 00 00 01 00 FF 01 00 00 00 30 00 00 00 01 00",
                "1C00 01 = 05 5D len 00 1C 00 01 FF 00 00 00 00 20 00 00 00 01 00",
                "0D01 05 09 xx 5A xx xx 00 1C = 05 5D len 01 0D 05 09 05 5D 1A 00 00 1C 00 02 FF 00 00 00 00 20 00 00 00 01 00 FF 01 00 00 00 30 00 00 00 01 00",
                "1C09 = 05 5D len 09 1C 00 01 FF 03 41 42 43", "1C05 = 05 5B len 05 1C 00",
                "1C08 = 05 5D len 08 1C 00", "1C0A = 05 5D len 0A 1C 00",
                "0433 = 05 5D len 33 04 00 req[6..16] 01 00 00", "0431 = 05 5D len 31 04 00 req[6..16]" + " 00".repeat(32),
                "0430 = 05 5D len 30 04 00", "0404 = 05 5D len 04 04 00 req[6..16]", "0402 = 05 5D len 02 04 00 req[6..16]",
                "1C01 = 05 5D len 01 1C 00", "1C06 = 05 5D len 06 1C 00", "1C03 = 05 5D len 03 1C 00",
                "0A00 = 05 5B len 00 0A 00 B5 F2 02 00 00 00", "1C07 = 05 5D len 07 1C 00 01 00 05 31 2E 30 2E 30",
                "0CD6 = 05 5D len D6 0C 00 req[6] 64", "0D01 05 09 xx 5A xx xx D6 0C = 05 5D len 01 0D 05 09 05 5D 05 00 D6 0C 00 00 64",
                "0D01 05 09 xx 5A xx xx 04 1C = 05 5D len 01 0D 05 09 05 5D 07 00 04 1C 00 01 FF FF FF",
                "1C04 = 05 5D len 04 1C 00 01 FF FF FF once", "1C04 = 05 5D len 04 1C 00 01 FF FF FF once",
                "1C04 = 05 5D len 04 1C 00 01 FF 11 02 once", "1C04 = 05 5D len 04 1C 00 01 FF 01 01",
                "1C02 = 05 5B len 02 1C 00 close") + "\n");
        check(Map.of("primaryIp", "1.0.0", "secondaryIp", "1.0.1"), "getFwVersion");
        // getVersion answers both versions, read while the partner was still reachable.
        check(Map.of("agentVersion", "1.0.0", "partnerVersion", "1.0.1"), "getVersion");
        check(false, "getEarphonesConnectionState");
        // Read after the partner has gone: the agent's side is 100 and the partner's answers -1.
        check(List.of(100, -1), "gettingBattery");
        runOta(image(1), null);
    }

    @Test
    public void otaOnAb1568() {
        // Connects over GATT with the single-chip table of the FOTA stack's own test and the
        // default AB1568 chip name.
        connect("GATT", app.fota.FotaManagerTest.SINGLE);
        runOta(image(1), null);
    }

    /**
     * Relay (dual-chip) earbuds: getVersion answers the one version read, the agent's; a single
     * update's bin carries the main chip's IC name.
     */
    @Test
    public void otaOnRelayChips() {
        connect("GATT", "AB1568_DUAL_CHIP", "1C04 = 05 5B len 04 1C 00 FF FF once\n" + app.fota.FotaManagerTest.SINGLE);
        // Uses DartSide.map rather than Map.of, because a null value is expected and Map.of
        // refuses nulls.
        check(DartSide.map("agentVersion", "1.0", "partnerVersion", null), "getVersion");
        // The version query's state decision runs 1 s after it; the update starts after that.
        DartSide.idle(1500);
        // Set before image(1), so this bin carries the IC name record: 11 hex is 17, the name's 16
        // bytes plus the closing 00.
        header = "20 00 11 00 " + HexUtil.toHexString("AB1565_DUAL_CHIP".getBytes()) + " 00";
        runOta(image(1), null);
    }

    /** A bin whose firmware name record comes before its IC name record is still checked for the chip: another chip's is refused. */
    @Test
    public void otaOnRelayChipsRefusesAnotherChipsBin() {
        connect("GATT", "AB1568_DUAL_CHIP", app.fota.FotaManagerTest.SINGLE);
        // The firmware name record comes first, then an IC record naming AB1568_DUAL_CHIP.
        // otaOnRelayChips runs through with AB1565_DUAL_CHIP there instead.
        header = "21 00 04 00 46 57 31 00 20 00 11 00 " + HexUtil.toHexString("AB1568_DUAL_CHIP".getBytes()) + " 00";
        // Refused at once: updateOta answers false, and event 107 follows within 200 ms.
        check(false, "updateOta", "leftBattery", 100, "rightBattery", 100, "leftPath", image(1));
        DartSide.idle(200);
        assertTrue(dart.events.toString(), dart.events.contains(107));
    }

    /** A cancel while the erase goes unanswered: the stack ends the run as cancelled, one 104. */
    @Test
    public void otaCancel() {
        // The erase entry has an empty answer, so the update stops at its first erase and waits.
        connect("GATT", "0404 =\n1C03 = 05 5B len 03 1C 00\n" + app.fota.FotaManagerTest.SINGLE);
        check(true, "updateOta", "leftBattery", 100, "rightBattery", 100, "leftPath", image(1));
        // Waits until the earbuds got a frame with 04 04 at bytes 4 and 5, so the cancel arrives
        // while that erase is pending.
        until(() -> buds.getFrames().stream().anyMatch(frame -> frame[4] == 4 && frame[5] == 4));
        check(true, "cancelUpdateOta");
        // The SDK's own status confirms that the cancel took effect before the events are counted.
        until(() -> app.lorvevel.control.LorvevelSdkManager.getInstance().getFotaStatus().name().equals("USER_CANCELED"));
        DartSide.idle(200);
        // Counted after 200 ms more, so a second 104 would have time to show up.
        assertEquals(dart.events.toString(), 1, java.util.Collections.frequency(dart.events, 104));
    }

    /** Runs the main looper until done holds, at most 30 s. */
    private static void until(java.util.function.BooleanSupplier done) {
        // Returns quietly at the deadline; callers assert afterwards.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            DartSide.idle(20);
        }
    }

    /** Runs an update of one bin (rightPath null) or two to its success event. */
    private void runOta(String leftPath, String rightPath) {
        // A null rightPath goes as a null map value, which the HashMap in DartSide.map keeps.
        check(true, "updateOta", "leftBattery", 100, "rightBattery", 100, "leftPath", leftPath, "rightPath", rightPath);
        // The earbuds commit, reboot and come back (they advertise for the GATT link's scan).
        long end = System.currentTimeMillis() + 30000;
        // 103 ends the wait; the 30 s cover the commit, the reboot and the rescan.
        while (!dart.events.contains(103) && System.currentTimeMillis() < end) {
            DartSide.idle(20);
        }
        // containsAll checks only that 101, 102 and 103 are present, not their order.
        assertTrue(dart.events.toString(), dart.events.containsAll(List.of(101, 102, 103)));
    }
}
