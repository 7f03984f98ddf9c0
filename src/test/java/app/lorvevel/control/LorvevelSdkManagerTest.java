package app.lorvevel.control;

import static earbuds.BudsLink.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.gesture.GestureStore;
import app.listener.MmiStageManager;
import com.lorvevel.sdk.api.control.LorvevelDeviceControl;
import com.lorvevel.sdk.api.control.PEQControl;
import com.lorvevel.sdk.api.message.LorvevelAncSettings;
import com.lorvevel.sdk.api.message.LorvevelAncUserTriggerSettings;
import com.lorvevel.sdk.api.message.LorvevelEarCanalCompensationInfo;
import com.lorvevel.sdk.api.message.LorvevelSidetoneInfo;
import com.lorvevel.sdk.api.utils.ConnectionProtocol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The SDK as a caller drives it: LorvevelSdkManager and its Connector connect over SPP to the
 * earbuds stand-in, which answers from a reply table, and identify the chip; each call's listener
 * records its callback as "name read|changed STATUS content".
 */
@RunWith(RobolectricTestRunner.class)
public class LorvevelSdkManagerTest extends SdkSession {
    private static final String AB155X = identity("AB1558", "B0 F2") + TWS
            + "0CD6 00 = 05 5D len D6 0C 00 00 5A\n"
            + "0CD6 01 = 05 5D len D6 0C 00 01 46\n";

    @Test
    public void twoCallsQueuedAtOnceCompleteInOrder() throws Exception {
        LorvevelDeviceControl control = connect(AB155X + "0A00 F0 F2 = 05 5B len 00 0A 01 00 01\n");
        control.getBatteryInfo(record("battery"));
        control.getAutoPlayPauseStatus(record("autoPlay"));
        awaitEvents(3);
        assertEquals(Arrays.asList("battery read SUCCESS {\"masterLevel\":90,\"slaveLevel\":70,\"boxLevel\":-1}",
                "autoPlay read SUCCESS true"), events.subList(1, 3));
    }

    /**
     * The in-ear read is never answered: its stage's timer retries, then the manager stops and
     * the read fails; the battery read queued behind it then runs. Earbuds that never answer the
     * chip name are reported as connected but not identified, and dropped.
     */
    @Test
    public void unansweredCallFailsByItsResponseTimerAndTheNextRuns() throws Exception {
        int timeout = MmiStageManager.RESPONSE_TIMEOUT_MS;
        MmiStageManager.RESPONSE_TIMEOUT_MS = 300;
        try {
            LorvevelDeviceControl control = connect(AB155X);
            control.getAutoPlayPauseStatus(record("autoPlay"));
            control.getBatteryInfo(record("battery"));
            awaitEvents(3);
            assertEquals(Arrays.asList("autoPlay read FAIL \"FAIL: MmiStage_IR_GetOnOff\"",
                    "battery read SUCCESS {\"masterLevel\":90,\"slaveLevel\":70,\"boxLevel\":-1}"), events.subList(1, 3));
        } finally {
            MmiStageManager.RESPONSE_TIMEOUT_MS = timeout;
        }
        sdk.destroy();
        codes.clear();
        // Over GATT: the stand-in's RFCOMM socket is one per test.
        connect("", ConnectionProtocol.PROTOCOL_BLE);
        waitFor(() -> codes.contains(1022));
        assertEquals(Arrays.asList(1011, 1032, 1021, 1022), codes);
    }

    /** Find my buds, gesture reset, auto play/pause, multi-AI and sealing status. */
    @Test
    public void sdkCallsOnAb155x() throws Exception {
        LorvevelDeviceControl control = connect(AB155X
                + "2C01 = 05 5B len 01 2C 00\n"
                + "0A01 = 05 5B len 01 0A 00\n"
                + "0A09 = 05 5B len 09 0A 00\n"
                + "000A = 05 5B len 0A 00 00\n"
                + "0E13 = 05 5D len 13 0E 00 00 " + "00 ".repeat(11) + "50 46\n");
        // The gesture store is shared; other tests leave fixed lists in it.
        GestureStore.pendingGestures = new ArrayList<>();
        control.setFindMyBuds(1, 3, record("findMe"));
        control.getFindMyBuds(record("findMe"));
        control.resetGestureStatus(0xFF, record("resetGesture"));
        control.setAutoPlayPauseStatus(true, record("autoPlay"));
        control.setMultiAIStatus(1, record("multiAi"));
        control.getSealingStatus(record("sealing"));
        awaitEvents(7);
        assertEquals(String.join("\n", "autoPlay changed SUCCESS true",
                "findMe changed SUCCESS {\"targetDeviceChannel\":1,\"behavior\":3}",
                "findMe read SUCCESS {\"targetDeviceChannel\":1,\"behavior\":3}",
                "multiAi changed SUCCESS 1",
                "resetGesture changed SUCCESS []",
                "sealing read SUCCESS {\"leftSealing\":80,\"rightSealing\":70}"), sorted());
    }

    /**
     * An ANC set saved to flash: the record is read first, and the write keeps its other bits
     * (F0 read, F1 written with filter 2 and gain 1.5); the earbuds answer no other write.
     */
    @Test
    public void ancSetSavedToFlashWritesOverTheRecordRead() throws Exception {
        LorvevelDeviceControl control = connect(AB155X
                + "0A00 8C E1 = 05 5B len 00 0A 06 00 F0 00 00 00 00 00\n"
                + "0E06 = 05 5B len 06 0E 00 req[7..9]\n"
                + "0A03 = 05 5B len 03 0A 00\n"
                + "0A01 8C E1 F1 02 96 00 00 00 = 05 5B len 01 0A 00\n");
        LorvevelAncSettings anc = new LorvevelAncSettings();
        anc.setFilter(2);
        anc.setGain(1.5);
        control.setAncSetting(anc, true, record("anc"));
        awaitEvents(2);
        assertTrue(events.get(1), events.get(1).startsWith("anc changed SUCCESS"));
    }

    // The AB1568 earbuds, NVDM version 1. The user trigger's replies are those of the ANC stack's
    // test, each also relayed from the partner.
    private static final String[] TRIGGER = {
        "0901 05 00", "05 5B len 01 09 05 00 00 02",
        "0E16 02 03 00 02 00 01", "05 5D len 16 0E 00 02 03 00 02 00 01 00 00 00 00 03",
        "0E13 02 00", "05 5B len 13 0E 00 02 00 ; 05 5D len 13 0E 00 02 00 00 00 00 00 00 00 00 00 00 00 0F 00",
        "0E13 02 01", "05 5B len 13 0E 00 02 01 ; 05 5D len 13 0E 00 02 01 00 00 00 00 00 00 00 00 00 00 0F 01",
        "0E16 02 03 00 00 00", "05 5B len 16 0E 00 02 03 00 00 00 00 00 00 00 00 ;"
            + " 05 5D len 16 0E 00 02 03 00 00 00 00 00 00 01 1A 00",
        "0E16 02 03 00 00 01", "05 5B len 16 0E 00 02 03 00 00 01 00 00 00 00 00 ;"
            + " 05 5D len 16 0E 00 02 03 00 00 01 00 00 00 01 0C 00",
        "0E16 02 03 00 01 00 01", "05 5D len 16 0E 00 02 03 00 01 00 01 00 00 01 04 00 10 00 00 00"
            + " 02 04 00 64 00 C8 00 03 04 00 11 22 33 44 04 02 00 00 00",
        "0E16 02 03 00 01 01 01", "05 5D len 16 0E 00 02 03 00 01 01 01 00 00 05 04 00 55 66 77 88 06 02 00 00 00",
        "0E14", "05 5B len 14 0E 00 02 03",
        "0E06", "05 5B len 06 0E 00 req[7]"};

    private static String ab1568() {
        StringBuilder table = new StringBuilder(identity("AB1568", "B0 F2") + TWS
                + "0901 0C 00 = 05 5B len 01 09 0C 00 00 01\n"
                + "2C84 = 05 5B len 84 2C 00 req[6..7] 00\n"
                + "0E17 03 02 = 05 5B len 17 0E 00 03 01\n"
                + "0E17 03 00 = 05 5B len 17 0E 00 03 00\n"
                + "0E15 03 = 05 5B len 15 0E 00 03 2C 01 9C FF 02 0A 00 14 00\n");
        for (int i = 0; i < TRIGGER.length; i += 2) {
            String id = TRIGGER[i].substring(0, 4);
            String prefix = TRIGGER[i].substring(4);
            table.append(TRIGGER[i]).append(" = ").append(TRIGGER[i + 1]).append("\n");
            table.append("0D01 05 09 xx 5A xx xx ").append(id, 2, 4).append(' ').append(id, 0, 2).append(prefix)
                    .append(" =");
            for (String frame : TRIGGER[i + 1].split(" ; ")) {
                int length = frame.split(" ").length - 3;
                table.append(" 05 5D len 01 0D 05 09 ")
                        .append(frame.replace("len", String.format("%02X 00", length)).replace("req[7]", "req[15]"))
                        .append(" ;");
            }
            table.setLength(table.length() - 2);
            table.append("\n");
        }
        return table.toString();
    }

    /**
     * Share mode, sidetone set, the ANC user trigger (a run that restores the device's own
     * coefficients, a stop when none runs, restore and update), ear-canal compensation and
     * environment detection.
     */
    @Test
    public void sdkCallsOnAb1568() throws Exception {
        LorvevelDeviceControl control = connect(ab1568());
        File input = File.createTempFile("ut_para", ".txt");
        LorvevelAncUserTriggerSettings trigger = new LorvevelAncUserTriggerSettings(input.getPath(), input.getParent());
        control.getShareModeState(record("shareMode"));
        control.setShareMode((byte) 1, record("shareMode"));
        control.setSidetoneState(new LorvevelSidetoneInfo(true, (short) 300), record("sidetone"));
        control.startAncUserTrigger(trigger, record("triggerStart"));
        control.stopAncUserTrigger(record("triggerStop"));
        control.restoreAncUserTriggerCoef(record("triggerRestore"));
        trigger.setLeftAncData(new byte[188]);
        trigger.setRightAncData(new byte[188]);
        control.updateAncUserTriggerCoef(trigger, record("triggerUpdate"));
        control.getEarCanalCompensationStatus(record("earCanal"));
        control.setEarCanalCompensationStatus(new LorvevelEarCanalCompensationInfo(), record("earCanal"));
        control.getEnvironmentDetectionStatus(record("environment"));
        control.setEnvironmentDetectionStatus(0, record("environment"));
        control.getEnvironmentDetectionInfo(record("environment"));
        awaitEvents(13);
        String settings = ",\"filter\":3,\"leftAncOffset\":-1,\"rightAncOffset\":-1";
        String wearing = ",\"leftWearingStatus\":-1,\"rightWearingStatus\":-1}";
        String zeros = Arrays.toString(new byte[188]).replace(" ", "");
        assertEquals(String.join("\n", "earCanal changed SUCCESS LorvevelEarCanalCompensationInfo",
                "earCanal read SUCCESS LorvevelEarCanalCompensationInfo",
                "environment changed SUCCESS 0",
                "environment read SUCCESS 1",
                "environment read SUCCESS {\"mLevel\":\"LEVEL_2\",\"mFFGain\":3.0,\"mFBGain\":-1.0,"
                        + "\"mLeftStationaryNoise\":10,\"mRightStationaryNoise\":20}",
                "shareMode changed SUCCESS {\"state\":0,\"shareModeState\":\"STATE_SET_SUCCESS\"}",
                "shareMode read SUCCESS {\"state\":1}",
                "sidetone changed SUCCESS {\"on\":true,\"level\":300}",
                "triggerRestore changed SUCCESS {\"status\":1" + settings + wearing,
                "triggerStart changed SUCCESS {\"status\":17" + settings + wearing,
                "triggerStop changed CANCEL \"CANCEL: ANC user trigger isn\\u0027t running.\"",
                "triggerUpdate changed SUCCESS {\"status\":0" + settings
                        + ",\"leftAncData\":" + zeros + ",\"rightAncData\":" + zeros + wearing), sorted());
    }

    // The EQ records of the PEQ stack's test: presets 1 and 2 and custom slot 0 (category 101).
    private static final String PEQ = identity("AB1558", "B0 F2")
            + "0CD4 = 05 5B len D4 0C 00 00\n"
            + "0A00 33 F2 = 05 5B len 00 0A 06 00 01 00 00 00 10 F1\n"
            + "0A00 10 F1 = 05 5B len 00 0A 14 00 03 00 01 00 00 00 01 F1 01 00 00 00 02 F1 01 00 00 00 7C F2\n"
            + "0A00 60 F2 = 05 5B len 00 0A 0E 00 01 02 00 00 7A 44 00 00 FA 43 00 00 C0 40\n"
            + "0A00 68 F2 = 05 5B len 00 0A 12 00 65 00 00 00 00 00 00 00 18 00 00 00 01 00 2C 01 00 00\n"
            + "0A00 A0 EF = 05 5B len 00 0A 14 00 03 00 01 00 00 00 01 F1 01 00 00 00 02 F1 01 00 09 00 7C F2\n"
            + "0901 00 00 = 05 5B len 01 09 00 00 00 02\n"
            + "0900 = 05 5B len 00 09 00 00 00\n"
            + "0A03 = 05 5B len 03 0A 00\n"
            + "0A01 = 05 5B len 01 0A 00\n"
            + "0D00 = 05 5B len 00 0D 05 04\n"
            + "0D01 = 05 5D len 01 0D req[6..7] 05 5B 03 00 req[12..13] 00\n"
            + "0D01 05 04 15 5A 04 00 03 0A = 05 5D len 01 0D 05 04 05 5B 03 00 03 0A 00\n";

    /** EQ replace (custom 101 into preset 2's place) and reset, after the settings are read. */
    @Test
    public void eqReplaceAndReset() throws Exception {
        connect(PEQ);
        PEQControl peq = sdk.getPeqControl();
        peq.getAllEQSettings(record("all"));
        peq.replaceEQSetting(101, 2, record("replace"));
        peq.resetEQSetting(101, record("reset"));
        awaitEvents(4);
        assertEquals(Arrays.asList("all read SUCCESS [{\"categoryId\":1,\"status\":0},{\"categoryId\":2,\"status\":1},"
                        + "{\"categoryId\":101,\"status\":0,\"eqPayload\":{\"iirParams\":[{\"frequency\":1000.0,"
                        + "\"qValue\":2.0,\"gainValue\":6.0,\"bandType\":2}],\"bandCount\":1,\"leftGain\":3.0,"
                        + "\"rightGain\":3.0,\"index\":0,\"allSampleRates\":[44100,48000],\"sampleRate\":44100,"
                        + "\"calibration\":0}}]",
                "replace changed SUCCESS REPLACE_EQ_STATUS", "reset changed SUCCESS -"), events.subList(1, 4));
    }

    /** Saving a custom EQ without its payload is cancelled, and the next call runs. */
    @Test
    public void eqSaveWithoutPayloadIsCancelledAndTheNextRuns() throws Exception {
        connect(PEQ);
        PEQControl peq = sdk.getPeqControl();
        peq.setEQSetting(101, null, true, record("save"));
        peq.getRunningEQSetting(record("running"));
        awaitEvents(3);
        assertEquals(Arrays.asList("save changed CANCEL -", "running read SUCCESS [{\"categoryId\":2,\"status\":1}]"),
                events.subList(1, 3));
    }

    /** After a replace (custom 101 into preset 2's place) preset 2, now in 101's old place, is still selected. */
    @Test
    public void eqReplaceKeepsTheReplacedSetting() throws Exception {
        connect(PEQ);
        PEQControl peq = sdk.getPeqControl();
        peq.getAllEQSettings(record("all"));
        peq.replaceEQSetting(101, 2, record("replace"));
        peq.setEQSetting(2, null, false, record("select"));
        awaitEvents(4);
        assertEquals("select changed SUCCESS [{\"categoryId\":2,\"status\":0}]", events.get(3));
    }

    /**
     * The 1562 control: find my buds and multi-AI (set, then get), pairing mode (get, then set
     * off) and device link.
     */
    @Test
    public void sdkCallsOnAb1562() throws Exception {
        LorvevelDeviceControl control = connect(identity("AB1562", "B0 F2") + TWS_1562
                + "2C01 = 05 5B len 01 2C 00\n"
                + "0A01 = 05 5B len 01 0A 00\n"
                + "0A09 = 05 5B len 09 0A 00\n"
                + "0A00 EA F2 = 05 5B len 00 0A 01 00 01\n"
                + "0D01 05 09 15 5A 06 00 00 0A EA F2 = 05 5D len 01 0D 05 09 05 5B 05 00 00 0A 01 00 01\n"
                + "2C86 = 05 5B len 86 2C 00 02 03 00 01\n"
                + "2C86 01 03 = 05 5B len 86 2C 00 01 03 00 00\n"
                + "2C86 01 02 = 05 5B len 86 2C 00 01 02 00\n");
        control.setFindMyBuds(1, 3, record("findMe"));
        control.getFindMyBuds(record("findMe"));
        control.setMultiAIStatus(1, record("multiAi"));
        control.getMultiAIStatus(record("multiAi"));
        control.getPairingModeState(record("pairingMode"));
        control.setPairingModeState(0, record("pairingMode"));
        control.setDeviceLink(new byte[]{1, 2, 3, 4, 5, 6}, 1, record("deviceLink"));
        awaitEvents(8);
        assertEquals(String.join("\n",
                "deviceLink changed SUCCESS {\"oldStatus\":\"Disconnected\",\"newStatus\":\"Connecting\",\"address\":[1,2,3,4,5,6]}",
                "findMe changed SUCCESS {\"targetDeviceChannel\":1,\"behavior\":3}",
                "findMe read SUCCESS {\"targetDeviceChannel\":1,\"behavior\":3}",
                "multiAi changed SUCCESS 1", "multiAi read SUCCESS 1",
                "pairingMode changed SUCCESS 0", "pairingMode read SUCCESS 1"), sorted());
    }
}
