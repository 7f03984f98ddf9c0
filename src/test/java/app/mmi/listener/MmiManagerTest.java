/*
 * Drives MmiManager through its key-map write, key-map read, firmware-info and failure paths
 * against the BudsLink reply table, and checks both the listener callbacks and the exact frames
 * the buds received. open builds the link, the manager and a MmiStageManager on the same host, and
 * registers a recording listener before the host is initialised. A dynamic proxy turns every
 * callback into one text entry in events. Tests enqueue stages, poll events with waitFor until the
 * expected count is reached, then compare the events with frames filtered by command id. Stages
 * run one after another, so the event order is fixed and can be compared whole.
 */
package app.mmi.listener;

import static earbuds.BudsLink.hex;
import static earbuds.BudsLink.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.gesture.GestureInfo;
import app.gesture.GestureStore;
import app.listener.MmiStageManager;
import app.role.DeviceRole2;
import earbuds.BudsLink;
import transport.BleTransport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * The 158x MMI stack as LorvevelDeviceFlow drives it (stop on fail), against the earbuds stand-in;
 * the listener records each callback with its arguments (gestures as id:action). The partner's
 * relay header comes, as on the device, from the 0x0D00 reply the 155x manager on the same host
 * asks for.
 */
@RunWith(RobolectricTestRunner.class)
public class MmiManagerTest {
    /**
     * Static so the tag number keeps rising across test instances and each open registers under a
     * new tag; the replacement test reuses the current value on purpose.
     */
    private static int listeners;
    /**
     * waitFor reads this list while callbacks append to it; CopyOnWriteArrayList lets the reads
     * and the appends interleave without a ConcurrentModificationException.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private BudsLink link;
    private MmiManager mgr;

    /**
     * Every table gets the 0D00 reply put in front, because the relay frames copy their bytes 05
     * 09 from it. With partner set, the method returns only once getPartnerInfo is non-null, so
     * relayed stages have a header to use.
     */
    private void open(String table, boolean partner) throws Exception {
        link = new BudsLink("0D00 = 05 5B len 00 0D 04 00 05 09\n" + table);
        mgr = new MmiManager(link.address, link.host, new BleTransport(link.address));
        // Only this manager queues the partner check, and its 0D00 reply is what fills mgr's
        // partner info, since both share link.host.
        MmiStageManager stageManager = new MmiStageManager(link.address, link.host, new BleTransport(link.address));
        // The recorder with an empty prefix is registered before awaitInitialized, so no callback
        // from the first stage can be missed.
        mgr.addListener("test" + (++listeners), recorder(""));
        mgr.setStopOnFail(true);
        link.awaitInitialized();
        if (partner) {
            stageManager.queueCheckPartnerExisting();
            waitFor(() -> mgr.getPartnerInfo() != null);
        }
    }

    /** A listener that records each callback, its name after prefix, with its arguments. */
    private MmiListener recorder(String prefix) {
        // One proxy serves every MmiListener method, so a new callback in the interface is
        // recorded without changing the test. It always returns null, which assumes every callback
        // returns void.
        return (MmiListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{MmiListener.class}, (proxy, method, args) -> {
                    // Methods with no arguments get args == null, recorded as "name []". For
                    // example, onByteFlag(0, true) becomes "onByteFlag [0, true]".
                    events.add(prefix + method.getName() + " " + Arrays.stream(args == null ? new Object[0] : args)
                            .map(MmiManagerTest::text).collect(Collectors.toList()));
                    return null;
                });
    }

    /**
     * Any List argument is taken to hold GestureInfo and is printed as space-joined id:action
     * pairs, e.g. gestures (2,2) and (4,209) give "2:2 4:209". All other arguments use
     * String.valueOf.
     */
    private static String text(Object arg) {
        if (!(arg instanceof List)) {
            return String.valueOf(arg);
        }
        return ((List<?>) arg).stream().map(g -> ((GestureInfo) g).getGestureId() + ":" + ((GestureInfo) g).getActionId())
                .collect(Collectors.joining(" "));
    }

    /**
     * Keeps, in the order the buds received them, the frames whose bytes 4 and 5 equal the command
     * id as written, low byte first. For example, "01 0A" keeps frames with 0x01 at index 4 and
     * 0x0A at index 5.
     */
    private List<byte[]> frames(String commandIdLE) {
        List<byte[]> frames = new ArrayList<>();
        byte[] id = hex(commandIdLE);
        for (byte[] frame : link.buds.getFrames()) {
            if (frame[4] == id[0] && frame[5] == id[1]) {
                frames.add(frame);
            }
        }
        return frames;
    }

    @After
    public void tearDown() {
        // Turns share mode back off after every test, since the read-back test switches it on.
        mgr.setShareMode(false);
    }

    /**
     * The agent gets its own slots (odd: it is on the left) and, under the peer key, the others;
     * the partner, relayed, the reverse; each side's NV is reloaded after its writes.
     */
    @Test
    public void keyMapIsWrittenToAgentAndPartnerThenReloaded() throws Exception {
        open("0A01 = 05 5B len 01 0A 00\n0A09 = 05 5B len 09 0A 00\n"
                + "0D01 05 09 xx 5A xx xx 01 0A = 05 5D len 01 0D 05 09 05 5B 03 00 01 0A 00\n"
                + "0D01 05 09 xx 5A xx xx 09 0A = 05 5D len 01 0D 05 09 05 5B 03 00 09 0A 00\n", true);
        // pendingGestures is a static list that the setup stages read, so each test assigns a
        // fresh one.
        GestureStore.pendingGestures = new ArrayList<>(List.of(new GestureInfo(1, 1), new GestureInfo(2, 2),
                new GestureInfo(3, 8), new GestureInfo(6, 161)));
        mgr.enqueueSetupStages(true, true);
        // Ten events are five per side: flag, key map, peer key map, flag event, reload.
        waitFor(() -> events.size() == 10);

        assertEquals(List.of("onByteFlag [0, true]", "OnRespSuccess [MmiStageSetKeyMap]",
                "OnRespSuccess [MmiStageSetPeerKeyMap]", "onFlagEvent [0, true]", "OnRespSuccess [MmiStageReloadNv]",
                "onByteFlag [1, true]", "OnRespSuccess [MmiStageSetKeyMapRelay]",
                "OnRespSuccess [MmiStageSetPeerKeyMapRelay]", "onFlagEvent [1, true]",
                "OnRespSuccess [MmiStageReloadNvRelay]"), events);
        String odd = "01 0A 00 01 02 53 00 01 02 55 00 01";
        String even = "01 0B 00 01 06 21 00 01 03 22 00 01 07 18 00 01";
        // The length at bytes 2-3 counts what follows the four-byte header: 0x10 = 16 = 4 (01 0A
        // D6 F2) + 12 bytes of odd, and 0x14 = 20 = 4 + 16 bytes of even.
        List<byte[]> writes = frames("01 0A");
        assertArrayEquals(hex("05 5A 10 00 01 0A D6 F2 " + odd), writes.get(0));
        assertArrayEquals(hex("05 5A 14 00 01 0A EF F2 " + even), writes.get(1));
        assertArrayEquals(hex("05 5A 04 00 09 0A D6 F2"), frames("09 0A").get(0));
        // A relayed frame wraps the whole inner frame. For example 0x1C = 28 = 8 bytes (01 0D 05
        // 09 15 5A 14 00) + 4 + 16 bytes of even. The partner gets even under D6 F2 and odd under
        // EF F2, the reverse of the agent.
        List<byte[]> relayed = frames("01 0D");
        // Three relay frames: the two key-map writes and the reload.
        assertEquals(3, relayed.size());
        assertArrayEquals(hex("05 5A 1C 00 01 0D 05 09 15 5A 14 00 01 0A D6 F2 " + even), relayed.get(0));
        assertArrayEquals(hex("05 5A 18 00 01 0D 05 09 15 5A 10 00 01 0A EF F2 " + odd), relayed.get(1));
        assertArrayEquals(hex("05 5A 0C 00 01 0D 05 09 15 5A 04 00 09 0A D6 F2"), relayed.get(2));
    }

    /**
     * With the agent on the right, its map gives the even gestures and the partner's, relayed,
     * the odd ones; key pairs without records read as 0xD1. Both go to the saved list.
     */
    @Test
    public void keyMapIsReadBackIntoGestureSettings() throws Exception {
        open("0A00 D6 F2 = 05 5B len 00 0A 10 00 01 0B 00 01 06 21 00 01 03 22 00 01 07 18 00 01\n"
                + "0D01 05 09 xx 5A xx xx 00 0A D6 F2 = 05 5D len 01 0D 05 09 05 5B 18 00 00 0A 14 00"
                + " 02 53 00 01 02 55 00 01 05 03 01 01 0B 00 01 01 0A 01 01 01\n", true);
        // Share mode is switched on before the share stages are queued; tearDown switches it off
        // again.
        mgr.setShareMode(true);
        // savedGestures is static, so it is cleared first so that the size check below counts only
        // this run.
        GestureStore.savedGestures.clear();
        mgr.enqueueShareStages(true, true);
        waitFor(() -> events.size() == 4);

        assertEquals(List.of("onListChanged [0, true, 2:2 4:209 6:161 8:209 10:209]",
                "OnRespSuccess [MmiStageGetKeyMap]", "onListChanged [1, true, 1:209 3:8 5:209 7:209 9:164]",
                "OnRespSuccess [MmiStageGetKeyMapRelay]"), events);
        // Ten entries: five gesture pairs from the agent and five from the partner.
        assertEquals(10, GestureStore.savedGestures.size());
        // The relayed read is 0x0E = 14 bytes: the 8-byte relay prefix plus the 6-byte inner
        // request 00 0A D6 F2 64 00, whose own length reads 06.
        assertArrayEquals(hex("05 5A 0E 00 01 0D 05 09 15 5A 06 00 00 0A D6 F2 64 00"), frames("01 0D").get(0));
    }

    /**
     * Without a partner only the agent is written, reloaded and read; an empty map reads as no
     * actions on the agent's (odd) slots.
     */
    @Test
    public void absentPartnerLeavesTheAgentOnlyPath() throws Exception {
        // With partner false the partner check is never queued, so no 0D00 request goes out.
        open("0A01 = 05 5B len 01 0A 00\n0A09 = 05 5B len 09 0A 00\n0A00 D6 F2 = 05 5B len 00 0A 00 00\n", false);
        GestureStore.pendingGestures = new ArrayList<>(List.of(new GestureInfo(1, 1)));
        mgr.enqueueSetupStages(true, false);
        mgr.enqueueShareStages(true, false);
        // Seven events: the five-event setup, then the read result at index 5 and its
        // OnRespSuccess.
        waitFor(() -> events.size() == 7);

        assertEquals("onListChanged [0, true, 1:209 3:209 5:209 7:209 9:209]", events.get(5));
        // Four frames: key map, peer key map, reload and the key-map read, all sent to the agent.
        assertEquals(4, link.buds.getFrames().size());
        assertEquals(0, frames("01 0D").size());
    }

    /**
     * The firmware info of agent and partner, queued as LorvevelDeviceFlow does once both firmware
     * versions are in, reaches the listener as two text fields each.
     */
    @Test
    public void firmwareInfoOfAgentAndPartnerReachesTheListener() throws Exception {
        // Each field is 20 bytes, so the two fields make the 0x28 = 40-byte payload. The relayed
        // reply's 0x2C = 44 adds the 4-byte inner command header.
        open("0A00 00 F5 = 05 5B len 00 0A 28 00 " + field("LV-A") + field("0001") + "\n"
                + "0D01 05 09 xx 5A xx xx 00 0A 00 F5 = 05 5D len 01 0D 05 09 05 5B 2C 00 00 0A 28 00 "
                + field("LV-B") + field("0002") + "\n", true);
        // The agent stages are queued before the partner stages, and that order fixes the event
        // order asserted below.
        mgr.enqueueRoleStages(DeviceRole2.AGENT);
        mgr.enqueueRoleStages(DeviceRole2.PARTNER);
        waitFor(() -> events.size() == 4);

        assertEquals(List.of("onRequestInfo [0, LV-A, 0001]", "OnRespSuccess [MmiStageGetFwInfo]",
                "onRequestInfo [1, LV-B, 0002]", "OnRespSuccess [MmiStageGetFwInfoRelay]"), events);
    }

    /**
     * A reload that fails is retried twice, then the run stops and the partner's stages are dropped.
     */
    @Test
    public void failedReloadIsRetriedThenStops() throws Exception {
        // The 0A09 reply here ends in 01 where the passing tests' ends in 00, so every reload
        // attempt fails.
        open("0A01 = 05 5B len 01 0A 00\n0A09 = 05 5B len 09 0A 01\n", false);
        GestureStore.pendingGestures = new ArrayList<>(List.of(new GestureInfo(1, 1)));
        mgr.enqueueSetupStages(true, true);
        waitFor(() -> events.contains("onStopped [MmiStageReloadNv]"));

        // Entries 0-2 are the agent's flag and its two key-map successes. After them come three
        // failed reload attempts and then the stop.
        assertEquals(List.of("onFlagEvent [0, false]", "onFlagEvent [0, false]", "onFlagEvent [0, false]",
                "onStopped [MmiStageReloadNv]"), events.subList(3, 7));
        // Three reload frames: the first try plus two retries.
        assertEquals(3, frames("09 0A").size());
        assertEquals(0, frames("01 0D").size());
    }

    /**
     * A control made anew, as for the next connection, registers under the tag of the one before
     * it: the new listener gets the results and the earlier one no longer does.
     */
    @Test
    public void listenerRegisteredAgainUnderItsTagReplacesTheEarlierOne() throws Exception {
        open("0A00 00 F5 = 05 5B len 00 0A 28 00 " + field("LV-A") + field("0001") + "\n", false);
        // listeners is not incremented here, so this recorder takes the tag that open used and
        // replaces the empty-prefix recorder.
        mgr.addListener("test" + listeners, recorder("new "));
        mgr.enqueueRoleStages(DeviceRole2.AGENT);
        waitFor(() -> events.size() == 2);

        // Both events carry the "new " prefix, and no unprefixed copy appears, so the earlier
        // recorder heard nothing.
        assertEquals(List.of("new onRequestInfo [0, LV-A, 0001]", "new OnRespSuccess [MmiStageGetFwInfo]"), events);
    }

    /** A 20-byte text field, zero-padded, in hex. */
    private static String field(String text) {
        // Each character becomes its code as two hex digits, followed by zero padding up to 20
        // bytes; characters past the twentieth are dropped. For example, "LV-A" gives 4C 56 2D 41
        // followed by sixteen 00.
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            hex.append(String.format("%02X ", i < text.length() ? (int) text.charAt(i) : 0));
        }
        return hex.toString();
    }
}
