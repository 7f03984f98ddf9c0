/*
 * Drives MmiManager against a BudsLink that answers each frame from a reply table, and checks both
 * the callbacks its listener receives and the frames the earbuds recorded. Every test calls open
 * first: it builds the link and the manager, installs a dynamic-proxy listener under the callback
 * tag, turns stop on fail on and waits for the link to initialize. The proxy turns each listener
 * call into one string in events, which the tests wait on by count or by content. tearDown
 * releases the manager after each test. The timeout tests lower the static DEFAULT_TIMEOUT_MS and
 * restore it in finally, so later tests get the normal value back.
 */
package app.listener2;

import static earbuds.BudsLink.hex;
import static earbuds.BudsLink.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.gesture.GestureInfo;
import app.gesture.GestureStore;
import app.role.DeviceRole2;
import earbuds.BudsLink;
import transport.BleTransport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * The 1562 MMI stack as LorvevelDeviceController drives it (its callback tag, stop on fail),
 * against the earbuds stand-in; the listener records each callback with its arguments.
 */
@RunWith(RobolectricTestRunner.class)
public class MmiManagerTest {
    /**
     * The listener writes to this list while the test thread polls it in waitFor, so a
     * copy-on-write list lets both sides use it without locking.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private BudsLink link;
    private MmiManager mgr;

    private void open(String table) throws Exception {
        link = new BudsLink(table);
        // The manager is built on the link's address and host, so the frames it sends are the ones
        // link.buds.getFrames() returns in the assertions.
        mgr = new MmiManager(link.address, link.host, new BleTransport(link.address));
        // One proxy handler implements every MmiListener method, so any callback, expected or not,
        // lands in events and makes a list comparison fail instead of going unseen.
        mgr.setCallback("AB1562DeviceControl", (MmiListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{MmiListener.class}, (proxy, method, args) -> {
                    // List arguments become arrays so deepToString prints their elements the same
                    // way as array arguments. A call with no arguments has args null and prints as
                    // [], as in "onResponseTimeout []".
                    Object[] shown = args == null ? new Object[0] : Arrays.stream(args)
                            .map(a -> a instanceof List ? ((List<?>) a).toArray() : a).toArray();
                    events.add(method.getName() + " " + Arrays.deepToString(shown));
                    return null;
                }));
        // With stop on fail on, a stage that still fails after its retries ends the run with
        // onStopped; unansweredStageWithoutStopOnFailIsDropped turns it off to test the other
        // path.
        mgr.setStopOnFail(true);
        // Requests start only once the link reports itself initialized; in these tests frame 0 is
        // the first request sent after open.
        link.awaitInitialized();
    }

    @After
    public void tearDown() {
        // Every test calls open, so mgr is never null here.
        mgr.release();
    }

    /**
     * The partner found by the partner check is the header of the relayed battery read.
     */
    @Test
    public void batteryOfAgentAndPartnerReachesTheListener() throws Exception {
        open("0D00 = 05 5B len 00 0D 04 00 05 09\n0CD6 = 05 5D len D6 0C 00 00 5A\n"
                + "0D01 05 09 = 05 5D len 01 0D 05 09 05 5D 05 00 D6 0C 00 01 46\n");
        // The partner check must come first, because its reply supplies the header that the
        // relayed partner read in frame 2 is built from.
        mgr.getPartnerExisting();
        mgr.getBattery(DeviceRole2.AGENT.getId());
        mgr.getBattery(DeviceRole2.PARTNER.getId());
        // Six is two callbacks per request: an enable change plus a success for the check, and a
        // value plus a success for each battery read.
        waitFor(() -> events.size() == 6);

        // The list is compared in order, which holds because the queue runs one stage at a time.
        assertEquals(List.of("onEnabledChanged [true]", "OnRespSuccess [GetAvaDst]", "OnBattery [0, 90]",
                "OnRespSuccess [GetBattery]", "OnBattery [1, 70]", "OnRespSuccess [GetBatteryRelay]"), events);
        // Frame 1 is the agent's direct read; frame 2 ends with the same read bytes, wrapped
        // inside the relay command for the partner.
        assertArrayEquals(hex("05 5A 03 00 D6 0C 00"), link.buds.getFrames().get(1));
        assertArrayEquals(hex("05 5A 0B 00 01 0D 05 09 15 5A 03 00 D6 0C 00"), link.buds.getFrames().get(2));
    }

    /**
     * With the agent on the right, the agent's key actions are its even slots; the written map
     * reads back as the same gesture, the other slots as 0xD1.
     */
    @Test
    public void keyActionsWrittenByAgentSideAreReadBack() throws Exception {
        open("0A00 B5 F2 = 05 5B len 00 0A 05 00 00 02 00 00 00\n0A0A = 05 5B len 0A 0A 00\n"
                + "0A0B = 05 5D len 0B 0A 01 94 00 01\n");
        mgr.getAgentSide();
        waitFor(() -> events.size() == 2);
        // setGestureInfo takes the gestures to write from this static field, so it is set just
        // before the call.
        GestureStore.pendingGestures = List.of(new GestureInfo(1, 1), new GestureInfo(2, 3));
        mgr.setGestureInfo(true, false);
        waitFor(() -> events.size() == 4);

        assertEquals(List.of("onFlagUpdated [true]", "OnRespSuccess [00_GetAudioChannel]", "onReloadNv [0, true]",
                "OnRespSuccess [MmiStageSetKeyActionToRam]"), events);
        assertArrayEquals(hex("05 5A 06 00 0A 0A 01 94 00 01"), link.buds.getFrames().get(1));

        // The store is static and keeps entries from earlier runs, so it is cleared so that only
        // the read-back fills it.
        GestureStore.savedGestures.clear();
        mgr.getGestureInfo(true, false);
        waitFor(() -> events.size() == 6);
        // The entries are sorted as text, so the order the read adds them in does not matter. Only
        // even slots come back: 2 keeps action 3, slots 4, 6 and 8 read 209 (0xD1), and gesture 1
        // is absent.
        assertEquals("2:3 4:209 6:209 8:209", GestureStore.savedGestures.stream()
                .map(g -> g.getGestureId() + ":" + g.getActionId()).sorted().collect(Collectors.joining(" ")));
    }

    @Test
    public void linkHistoryReplyIsParsedIntoItsRecords() throws Exception {
        // Each record is 37 bytes, 7 leading bytes and then 30 filler bytes. The two records
        // differ in every byte, so a swap or a wrong offset shows in the comparison.
        String first = "01 11 22 33 44 55 66" + " 50".repeat(30);
        String second = "00 AA BB CC DD EE FF" + " 51".repeat(30);
        open("2C86 = 05 5B len 86 2C 00 02 01 00 02 " + first + " " + second + "\n");
        mgr.getLinkHistory();
        waitFor(() -> events.size() == 2);

        // deepToString over the two hex arrays gives the same text that the proxy prints for the
        // list of records it receives.
        assertEquals(List.of("onLinkHistory [2, " + Arrays.deepToString(new Object[]{hex(first), hex(second)}) + "]",
                "OnRespSuccess [MmiStageGetLinkHistory]"), events);
    }

    /**
     * The ANC read (status, then pass-through gain); a status notification (0x0901) that follows
     * reaches the listener as the module's new value.
     */
    @Test
    public void ancSettingsAndStatusNotificationReachTheListener() throws Exception {
        // A " ; " separates frames sent for one request, so the pass-through gain read gets its
        // reply and then the status notification.
        open("0901 05 00 = 05 5B len 01 09 05 00 00 03 2C 01\n"
                + "0901 07 00 = 05 5B len 01 09 07 00 00 64 00 ; 05 5D len 01 09 05 00 00 01\n");
        mgr.getAncStatus();
        mgr.getPassThruGain();
        // Five callbacks: a value and a success for each read, then the notification's
        // onDeviceStatusUpdated.
        waitFor(() -> events.size() == 5);

        assertEquals(List.of("onValueChanged [3, 300]", "OnRespSuccess [GetAncStatusCommand]", "onLengthChanged [100]",
                "OnRespSuccess [MmiStageGetPassThruGain]", "onDeviceStatusUpdated [5, 1]"), events);
    }

    /**
     * A failed status and a missing reply are each retried twice, then the run stops.
     */
    @Test
    public void failedStatusAndMissingReplyAreRetriedThenStop() throws Exception {
        // The shared static is saved and lowered so that three unanswered tries end within
        // waitFor; finally restores it even when an assertion fails.
        int timeout = MmiManager.DEFAULT_TIMEOUT_MS;
        MmiManager.DEFAULT_TIMEOUT_MS = 1000;
        try {
            open("0A01 03 F2 = 05 5B len 01 0A 01\n");
            mgr.setClassicDeviceName("Buds", false);
            waitFor(() -> events.contains("onStopped [DeviceNameCommand]"));
            // Three onStatusFlag calls are the first try and its two retries; onStopped then names
            // the stage, because stop on fail is on.
            assertEquals(List.of("onStatusFlag [0, false]", "onStatusFlag [0, false]", "onStatusFlag [0, false]",
                    "onStopped [DeviceNameCommand]"), events);
            // Frame 2 is the second retry, so each retry sends the whole write again.
            assertArrayEquals(hex("05 5A 08 00 01 0A 03 F2 42 75 64 73"), link.buds.getFrames().get(2));

            events.clear();
            // No table line answers the battery read, so only its timeout retries follow.
            mgr.getBattery(DeviceRole2.AGENT.getId());
            waitFor(() -> events.contains("onStopped [GetBattery]"));
            assertEquals(List.of("onResponseTimeout []", "onResponseTimeout []", "onResponseTimeout []",
                    "onStopped [GetBattery]"), events);
            // Six frames: three name writes and three battery reads.
            assertEquals(6, link.buds.getFrames().size());
        } finally {
            MmiManager.DEFAULT_TIMEOUT_MS = timeout;
        }
    }

    /** A VA index read for neither side queues nothing and starts nothing; the next request runs. */
    @Test
    public void readForNeitherSideStartsNothing() throws Exception {
        open("0901 05 00 = 05 5B len 01 09 05 00 00 03 2C 01\n");
        mgr.getVaIndex(false, false);
        mgr.getAncStatus();
        // Two is the full count: any callback from the VA read would make the list comparison
        // fail.
        waitFor(() -> events.size() == 2);
        assertEquals(List.of("onValueChanged [3, 300]", "OnRespSuccess [GetAncStatusCommand]"), events);
    }

    /**
     * Without stop on fail, a stage that gets no reply is dropped after its retries, and the next
     * request runs.
     */
    @Test
    public void unansweredStageWithoutStopOnFailIsDropped() throws Exception {
        int timeout = MmiManager.DEFAULT_TIMEOUT_MS;
        MmiManager.DEFAULT_TIMEOUT_MS = 1000;
        try {
            open("0901 05 00 = 05 5B len 01 09 05 00 00 03 2C 01\n");
            // open turns stop on fail on, so it is turned off afterwards for this test alone.
            mgr.setStopOnFail(false);
            mgr.getBattery(DeviceRole2.AGENT.getId());
            // Three timeouts are the try and its two retries; no onStopped follows because stop on
            // fail is off.
            waitFor(() -> events.size() == 3);
            // This request is queued only after the drop, to show that the manager still takes and
            // runs new requests.
            mgr.getAncStatus();
            waitFor(() -> events.size() == 5);
            assertEquals(List.of("onResponseTimeout []", "onResponseTimeout []", "onResponseTimeout []",
                    "onValueChanged [3, 300]", "OnRespSuccess [GetAncStatusCommand]"), events);
        } finally {
            MmiManager.DEFAULT_TIMEOUT_MS = timeout;
        }
    }
}
