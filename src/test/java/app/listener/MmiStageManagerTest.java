/*
 * Drives the MMI stage manager against scripted earbuds through BudsLink and checks both the
 * listener calls and the raw frames sent. open() builds the manager and records every listener
 * call as its method name and argument list. It waits for the link to initialize before a test
 * queues stages. Each test then waits for a set number of events, or for onStopped, and compares
 * them in order.
 */
package app.listener;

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
import java.util.stream.Collectors;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The 155x MMI stack as Ab155xDeviceControl drives it (stop on fail), against the earbuds
 * stand-in; the listener records each callback with its arguments.
 */
@RunWith(RobolectricTestRunner.class)
public class MmiStageManagerTest {
    private final List<String> events = new CopyOnWriteArrayList<>();
    private BudsLink link;
    private MmiStageManager mgr;

    private void open(String table) throws Exception {
        link = new BudsLink(table);
        mgr = new MmiStageManager(link.address, link.host, new BleTransport(link.address));
        // The proxy answers every MmiListener method and records calls such as onBytePair [0, 90].
        // Returning null works for callbacks that return nothing, but one returning a primitive
        // would make the proxy throw NullPointerException.
        mgr.setListener("test", (MmiListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{MmiListener.class}, (proxy, method, args) -> {
                    events.add(method.getName() + " " + Arrays.deepToString(args));
                    return null;
                }));
        // With stop on fail, a stage that uses up its retries ends the run with onStopped, as the
        // retry tests expect.
        mgr.setStopOnFail(true);
        // No stage is queued until the link has finished initializing.
        link.awaitInitialized();
    }

    @After
    public void tearDown() {
        mgr.destroy();
    }

    @Test
    public void batteryLevelsOfAgentAndPartnerReachTheListener() throws Exception {
        open("0CD6 00 = 05 5D len D6 0C 00 00 5A\n0CD6 01 = 05 5D len D6 0C 00 01 46\n");
        mgr.queueGetBattery(DeviceRole2.AGENT.getId());
        mgr.queueGetBattery(DeviceRole2.PARTNER.getId());
        // Two events per query: the value, then OnRespSuccess.
        waitFor(() -> events.size() == 4);

        // The reply bytes 5A and 46 arrive as 90 and 70, after the role id.
        assertEquals(List.of("onBytePair [0, 90]", "OnRespSuccess [BatteryStatusStage]",
                "onBytePair [1, 70]", "OnRespSuccess [BatteryStatusStage]"), events);
        // Frame 1 is the partner query, ending in the role id 01; frame 0 is the agent's.
        assertArrayEquals(hex("05 5A 03 00 D6 0C 01"), link.buds.getFrames().get(1));
    }

    /**
     * With a partner found, the name is written to the agent and, relayed, to the partner.
     */
    @Test
    public void deviceNameIsWrittenAndItsSuccessReachesTheListener() throws Exception {
        open("0D00 = 05 5B len 00 0D 04 00 05 09\n0A01 03 F2 = 05 5B len 01 0A 00\n"
                + "0D01 05 09 = 05 5D len 01 0D 05 09 05 5B 03 00 01 0A 00\n");
        // The partner check comes first, so the name set that follows is also relayed to the
        // partner.
        mgr.queueCheckPartnerExisting();
        mgr.queueSetDeviceName("Buds", true);
        waitFor(() -> events.size() == 6);

        assertEquals(List.of("onEnabled [true]", "OnRespSuccess [PartnerCheckStage]",
                "onToggle [0, true]", "OnRespSuccess [SetClassicDeviceNameFlow]",
                "onToggle [1, true]", "OnRespSuccess [SetClassicDeviceNameRelayFlow]"), events);
        // Frame 1 ends with Buds as the ASCII bytes 42 75 64 73; frame 2 carries the same command
        // wrapped in 0D01.
        assertArrayEquals(hex("05 5A 08 00 01 0A 03 F2 42 75 64 73"), link.buds.getFrames().get(1));
        assertArrayEquals(hex("05 5A 10 00 01 0D 05 09 15 5A 08 00 01 0A 03 F2 42 75 64 73"),
                link.buds.getFrames().get(2));
    }

    /**
     * The key map the set stages write (this side's odd slots, the peer's filler, the reload) is
     * read back by the get stage as the same gestures; slots without a record read as 0xD1.
     */
    @Test
    public void keyMapWrittenIsReadBackAsTheSameGestures() throws Exception {
        String records = "01 0A 00 01 02 53 00 01 02 55 00 01 06 21 00 01 03 22 00 01 07 18 00 01";
        // The same records serve as the expected set frame and as the get's reply, so a written
        // map reads back unchanged.
        open("0A01 = 05 5B len 01 0A 00\n0A09 = 05 5B len 09 0A 00\n0A00 E7 F2 = 05 5B len 00 0A 18 00 " + records + "\n");
        // A static store, so it carries over to later tests; the three gestures read back as 1:1,
        // 3:8 and 5:161.
        GestureStore.pendingGestures = List.of(new GestureInfo(1, 1), new GestureInfo(3, 8), new GestureInfo(5, 161));
        mgr.queueSetKeyMap(true, false);
        waitFor(() -> events.size() == 5);
        assertEquals(List.of("onByteFlag [0, true]", "OnRespSuccess [MmiStageSetKeyMap]",
                "OnRespSuccess [MmiStageSetPeerKeyMap]", "onFlagEvent [0, true]", "OnRespSuccess [MmiStageReloadNv]"), events);
        assertArrayEquals(hex("05 5A 1C 00 01 0A E7 F2 " + records), link.buds.getFrames().get(0));
        assertArrayEquals(hex("05 5A 08 00 01 0A EF F2 00 00 00 01"), link.buds.getFrames().get(1));
        assertArrayEquals(hex("05 5A 04 00 09 0A E7 F2"), link.buds.getFrames().get(2));

        GestureStore.savedGestures.clear();
        mgr.queueGetKeyMap(true, false);
        waitFor(() -> events.size() == 7);
        // Slots 7 and 9 have no gesture set and read back 209, which is 0xD1.
        assertEquals("1:1 3:8 5:161 7:209 9:209", GestureStore.savedGestures.stream()
                .map(g -> g.getGestureId() + ":" + g.getActionId()).sorted().collect(Collectors.joining(" ")));
    }

    /**
     * A failed status and a missing reply are each retried twice, then the run stops.
     */
    @Test
    public void failedStatusAndMissingReplyAreRetriedThenStop() throws Exception {
        int timeout = MmiStageManager.RESPONSE_TIMEOUT_MS;
        // Lowered to 1 s so the unanswered retries end quickly; because the field is static, the
        // finally block puts the default back for other tests.
        MmiStageManager.RESPONSE_TIMEOUT_MS = 1000;
        try {
            open("0A01 03 F2 = 05 5B len 01 0A 01\n");
            mgr.queueSetDeviceName("Buds", false);
            waitFor(() -> events.contains("onStopped [SetClassicDeviceNameFlow]"));
            // One send and two retries give three onToggle calls with false, then onStopped.
            assertEquals(List.of("onToggle [0, false]", "onToggle [0, false]", "onToggle [0, false]",
                    "onStopped [SetClassicDeviceNameFlow]"), events);
            assertEquals(3, link.buds.getFrames().size());

            events.clear();
            // The table has no 0CD6 entry, so the battery query is never answered.
            mgr.queueGetBattery(DeviceRole2.AGENT.getId());
            waitFor(() -> events.contains("onStopped [BatteryStatusStage]"));
            // With no reply there is no value callback, only onStopped, after three more sends for
            // six frames in all.
            assertEquals(List.of("onStopped [BatteryStatusStage]"), events);
            assertEquals(6, link.buds.getFrames().size());
        } finally {
            MmiStageManager.RESPONSE_TIMEOUT_MS = timeout;
        }
    }

    /**
     * An NV key save whose reclaim the device refuses is retried twice, then the run stops before
     * the key is written.
     */
    @Test
    public void refusedReclaimStopsTheSaveBeforeTheWrite() throws Exception {
        open("0A03 = 05 5B len 03 0A 01\n0A01 = 05 5B len 01 0A 00\n");
        mgr.queueCustomCommandStages(new byte[]{1, 2, 3}, false, 0xE18C);
        // Here the queue is polled directly to start the run.
        mgr.pollStageQueue();
        waitFor(() -> events.contains("onStopped [NvKeyReclaim]"));
        assertEquals(List.of("onStopped [NvKeyReclaim]"), events);
        // All three frames are the reclaim, and the third is checked in full; the 0A01 entry is
        // never used because the write is never sent.
        assertEquals(3, link.buds.getFrames().size());
        assertArrayEquals(hex("05 5A 04 00 03 0A 03 00"), link.buds.getFrames().get(2));
    }
}
