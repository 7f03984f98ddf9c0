/*
 * Reads the chip name, NVDM version and device type through the common manager over BudsLink, one
 * request at a time. Each request waits for its callback before the next is made, so the events
 * come in a fixed order and frame indexes 0-2 match the three reads. setChipType is called before
 * getDeviceType, and the test then checks both the decoded callbacks and two of the request frames
 * byte for byte.
 */
package com.lorvevel.libcommon;

import static earbuds.BudsLink.hex;
import static earbuds.BudsLink.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import earbuds.BudsLink;
import transport.BleTransport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Identification as CommonControl drives it: chip name, NVDM version and device type read from
 * the earbuds over a GeneralHost.
 */
@RunWith(RobolectricTestRunner.class)
public class LorvevelCommonMgrTest {
    private static final String TABLE = "0A00 02 10 = 05 5B len 00 0A 06 00 41 42 31 35 35 78\n"
            + "0A00 01 10 = 05 5B len 00 0A 01 00 02\n"
            // Device type 1 at byte 8, AWS mode 1 at byte 47.
            + "0A00 B0 F2 = 05 5B len 00 0A 28 00 01 " + "00 ".repeat(38) + "01\n";

    private final List<String> events = new CopyOnWriteArrayList<>();

    /**
     * Only the callbacks under test record events, so a stray OnRespSuccess does not change the
     * counts waited on.
     */
    private final LorvevelCommonListener listener = new LorvevelCommonListener() {
        @Override public void OnRespSuccess(String stage) { }
        @Override public void onNotifyAvailableDstId(byte cmd, byte id) { }
        @Override public void onNotifyReadChipName(boolean ok, String name) { events.add("chip " + name); }
        @Override public void onNotifyReadDeviceType(byte type, byte aws) { events.add("type " + type + " " + aws); }
        @Override public void onNotifyReadNvdmVersion(boolean le, byte version) { events.add("nvdm " + version); }
        @Override public void onResponseTimeout() { events.add("timeout"); }
        @Override public void onStopped(String stage) { events.add("stopped " + stage); }
    };

    @Test
    public void identificationReadsChipNameNvdmVersionAndDeviceType() throws Exception {
        BudsLink link = new BudsLink(TABLE);
        LorvevelCommonMgr mgr = new LorvevelCommonMgr(link.address, link.host, new BleTransport(link.address));
        mgr.addListener("test", listener);
        // With stop-when-fail on, a failed read would end in onStopped, which would show up in
        // events and break the exact-list assertion.
        mgr.setMgrStopWhenFail(true);
        link.awaitInitialized();

        mgr.readChipName();
        // Waiting after each call keeps only one request in flight and fixes the frame order.
        waitFor(() -> events.size() == 1);
        mgr.getNvdmVersion();
        waitFor(() -> events.size() == 2);
        // The chip type is set before the device-type read is queued.
        mgr.setChipType("AB155x");
        mgr.getDeviceType();
        waitFor(() -> events.size() == 3);

        assertEquals(List.of("chip AB155x", "nvdm 2", "type 1 1"), events);
        // Frame 1, the NVDM read, is left unchecked; frames 0 and 2 differ only in their two key
        // bytes.
        assertArrayEquals(hex("05 5A 06 00 00 0A 02 10 E8 03"), link.buds.getFrames().get(0));
        assertArrayEquals(hex("05 5A 06 00 00 0A B0 F2 E8 03"), link.buds.getFrames().get(2));
        // destroy is called only on success; a failed assertion skips it.
        mgr.destroy();
    }
}
