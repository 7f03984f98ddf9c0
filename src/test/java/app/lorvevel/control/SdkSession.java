/*
 * Base class of the SDK tests. connect attaches an EarbudsDevice that answers from a ReplyTable at
 * a new address, initializes the LorvevelSdkManager singleton, connects and returns the device
 * control taken at code 1012. Connection codes go to codes and listener results to events; both
 * are filled from SDK threads and polled with waitFor, and events[0] is always the TWS read that
 * connect makes. identity and the TWS tables supply the replies every session needs.
 */
package app.lorvevel.control;

import static earbuds.BudsLink.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import com.google.gson.Gson;
import com.lorvevel.sdk.api.control.LorvevelDeviceControl;
import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.utils.ConnectionProtocol;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;

import app.mmi4.MmiListenerMgr;
import earbuds.EarbudsDevice;
import earbuds.ReplyTable;
import lorvevel.anc.AncListenerManager;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test helper: a session of the SDK as a caller opens it, LorvevelSdkManager and its Connector
 * connected to the earbuds stand-in; each call's listener records its callback as
 * "name read|changed STATUS content".
 */
class SdkSession {
    /**
     * This count is static, so it runs across test instances and every connect in the process gets
     * its own address.
     */
    private static int links;
    final List<Integer> codes = new CopyOnWriteArrayList<>();
    final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * The singleton is shared by all tests; the destroy in tearDown is what separates one session
     * from the next.
     */
    final LorvevelSdkManager sdk = LorvevelSdkManager.getInstance();
    /**
     * Set by each connect; tests read it after destroy to check that the host is released.
     */
    String address;

    /**
     * The TWS status read of the 155x stack (also the 1568 and 158x controls'): the agent is the
     * left earbud (the side the stacks' statics start from) and a partner is found; relayed
     * commands are answered with status 0.
     */
    static final String TWS = "0CD4 = 05 5B len D4 0C 00 00\n"
            + "0D00 = 05 5B len 00 0D 04 00 05 09\n"
            + "0D01 = 05 5D len 01 0D req[6..7] 05 5B 03 00 req[12..13] 00\n";

    /** The TWS status read of the 1562 stack: the agent's audio channel (right), then the partner. */
    static final String TWS_1562 = "0A00 B5 F2 = 05 5B len 00 0A 05 00 00 02 00 00 00\n" + TWS;

    /**
     * As a caller ends its session: the managers and controls stop listening. The listener
     * managers of the ANC, 1568 and 158x stacks keep each control's listener for the life of the
     * process (a 1562 and a 1568 control would both answer the next session's ANC events), so
     * fresh ones are made.
     */
    @After
    public void tearDown() throws Exception {
        sdk.destroy();
        // In each listener-manager class, only fields typed as the class itself are cleared;
        // set(null, null) only works for static fields.
        for (Class<?> manager : new Class<?>[]{AncListenerManager.class, MmiListenerMgr.class,
                app.mmi.listener.MmiListenerMgr.class}) {
            for (Field field : manager.getDeclaredFields()) {
                if (field.getType() == manager) {
                    // Lets the set succeed whatever the field's access modifier.
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    /** The reads of identification: chip name, NVDM version 1 and device type (earbuds). */
    static String identity(String chipName, String typeKey) {
        StringBuilder name = new StringBuilder();
        for (char c : chipName.toCharArray()) {
            // Each character becomes a space and two hex digits, so "AB" gives " 41 42".
            name.append(String.format(" %02X", (int) c));
        }
        // The chip-name reply's length field is the character count, so "AB1558" gives "06 00"
        // before its six bytes. trim drops the last of the 39 "00 " groups' spaces, so the line
        // ends on a byte.
        return String.format("0A00 02 10 = 05 5B len 00 0A %02X 00%s\n", chipName.length(), name)
                + "0A00 01 10 = 05 5B len 00 0A 01 00 01\n"
                + "0A00 " + typeKey + " = 05 5B len 00 0A 28 00 01 " + "00 ".repeat(39).trim() + "\n";
    }

    /**
     * Connects to earbuds answering from table, takes the device control on 1012 (on the
     * connector's thread, as a caller does) and reads the TWS status beside the connector's read.
     */
    LorvevelDeviceControl connect(String table) throws Exception {
        return connect(table, ConnectionProtocol.PROTOCOL_SPP);
    }

    LorvevelDeviceControl connect(String table, ConnectionProtocol protocol) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The last address byte counts 01, 02 and so on per connect; past 255, %02X would print
        // three digits.
        address = String.format("00:11:22:33:CC:%02X", ++links);
        new EarbudsDevice(ReplyTable.parse(table)).attach(address);
        sdk.init(app);
        // The control is held in a one-element array so the listener lambda, which runs on the
        // connector's thread, can hand it back.
        LorvevelDeviceControl[] control = new LorvevelDeviceControl[1];
        sdk.getConnector().registerConnectionListener(code -> {
            codes.add(code);
            if (code == 1012) {
                control[0] = sdk.getDeviceControl();
            }
        });
        LorvevelDevice device = new LorvevelDevice();
        device.setTargetAddr(address);
        device.setPreferredProtocol(protocol);
        sdk.getConnector().connect(device);
        // The wait ends on either outcome, so earbuds that never identify give a null control
        // instead of a timed-out wait.
        waitFor(() -> control[0] != null || codes.contains(1022));
        if (control[0] != null) {
            control[0].getTwsConnectStatus(record("tws"));
            // The wait also requires runningFlow to be null, so the connector's own read has
            // finished before the test queues its calls.
            waitFor(() -> !events.isEmpty() && LorvevelSdkManager.runningFlow == null);
        }
        return control[0];
    }

    void awaitEvents(int count) throws InterruptedException {
        try {
            waitFor(() -> events.size() >= count);
        } catch (AssertionError e) {
            // The assertion is rethrown with the events received so far, so a timeout shows what
            // did arrive.
            throw new AssertionError("timed out: " + events);
        }
    }

    LorvevelDeviceListener record(String name) {
        return new LorvevelDeviceListener() {
            @Override public void onRead(LorvevelStatusCode status, LorvevelBaseMsg msg) { add(name + " read", status, msg); }
            @Override public void onChanged(LorvevelStatusCode status, LorvevelBaseMsg msg) { add(name + " changed", status, msg); }
        };
    }

    private void add(String name, LorvevelStatusCode status, LorvevelBaseMsg msg) {
        String content;
        try {
            // A message without content is shown by its id.
            content = msg == null ? "-" : msg.getMsgContent() == null ? msg.getMsgID().name()
                    : new Gson().toJson(msg.getMsgContent());
        } catch (RuntimeException e) {
            // When Gson throws, the content's simple class name is shown instead, as with
            // LorvevelEarCanalCompensationInfo in the 1568 test.
            content = msg.getMsgContent().getClass().getSimpleName();
        }
        // substring(7) removes a seven-character prefix from the status name, so results read as
        // SUCCESS, FAIL or CANCEL.
        events.add(name + " " + status.name().substring(7) + " " + content);
    }

    /** The events after the TWS read, sorted: each result is told on a thread of its own. */
    String sorted() {
        // events[0], the TWS read, is skipped. A TreeSet also merges equal lines, so two identical
        // results appear only once.
        return String.join("\n", new TreeSet<>(events.subList(1, events.size())));
    }
}
