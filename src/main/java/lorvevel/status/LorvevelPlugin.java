/*
 * Bridges Dart method calls to the earbud SDK and to Android's Bluetooth and media services. Most
 * methods have one shape: with checks that the needed control exists, the SDK call gets a Reply
 * that turns the message content into a codec value, and reply or fail posts the answer to the
 * main looper. TWS status and firmware versions are read through syncTws and cached in twsState
 * and ipInfo. Calls that need them queue a runnable that reads the cache when its queue is
 * drained. The connection listener clears that cache when a link ends and attaches pushListener
 * once a chip is identified.
 */
package lorvevel.status;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import com.google.gson.Gson;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.message.LorvevelAncSettings;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.message.LorvevelBatteryInfo;
import com.lorvevel.sdk.api.message.LorvevelCmdSettings;
import com.lorvevel.sdk.api.message.LorvevelEQPayload;
import com.lorvevel.sdk.api.message.LorvevelEQSettings;
import com.lorvevel.sdk.api.message.LorvevelGestureSettings;
import com.lorvevel.sdk.api.message.LorvevelLinkDeviceStatus;
import com.lorvevel.sdk.api.message.LorvevelLinkHistoryInfo;
import com.lorvevel.sdk.api.message.LorvevelShareModeInfo;
import com.lorvevel.sdk.api.message.LorvevelSidetoneInfo;
import com.lorvevel.sdk.api.ota.FotaInfo;
import com.lorvevel.sdk.api.ota.FotaSettings;
import com.lorvevel.sdk.api.ota.LorvevelFOTAControl;
import com.lorvevel.sdk.api.utils.ConnectionProtocol;
import com.lorvevel.sdk.api.utils.FotaStatus;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;

import app.async.BaseCallback;
import app.async.Scheduler;
import app.channel.PluginChannel;
import app.lorvevel.control.LorvevelSdkManager;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import plugin.status.StatusPlugin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * The plugin's controller: each method that StatusPlugin forwards does its job through the SDK (the
 * connector and the device, PEQ and FOTA controls of LorvevelSdkManager) or through Android, and
 * answers Dart once, on the main thread, with codec values: an SDK object becomes a map keyed by its
 * field names, an enum its name, a set that succeeds true. A call whose control is missing (no chip
 * connected and identified yet) or whose SDK call fails answers with an error. What the device
 * pushes goes out through StatusPlugin's send methods. The README lists every method's reply.
 */
public class LorvevelPlugin {
    /** How long a scan for GATT devices runs before the devices found are answered. */
    private static final long SCAN_MS = 3000;

    /** The TWS status read: whether the partner is there, and whether the agent is the right bud. */
    static class TwsState {
        final boolean primaryConnected;
        final boolean twsRightSide;

        TwsState(boolean primaryConnected, boolean twsRightSide) {
            this.primaryConnected = primaryConnected;
            this.twsRightSide = twsRightSide;
        }
    }

    /** The firmware versions of the agent and the partner ("0.0.0.0" without a partner). */
    static class IpPair {
        final String primaryIp;
        final String secondaryIp;

        IpPair(String primaryIp, String secondaryIp) {
            this.primaryIp = primaryIp;
            this.secondaryIp = secondaryIp;
        }
    }

    /**
     * Cache for the current link, cleared to null on status 1022. A queued reply that finds it
     * null answers STATUS_FAIL.
     */
    volatile TwsState twsState;
    /**
     * getFirmwareVersion answers from this directly only while it is set and no read is running.
     */
    volatile IpPair ipInfo;
    /** Set while the versions are read; the version queue waits for it. */
    volatile boolean twsBusy;
    /** Set while the TWS status is read; the pending queue waits for it. */
    volatile boolean twsReading;
    final LorvevelLogger logger = LorvevelLogger.getInstance();
    /**
     * Replies from getFirmwareVersion, each waiting to read ipInfo. A concurrent queue keeps adds
     * and drains on different threads from clashing.
     */
    private final Queue<Runnable> versionRunnables = new ConcurrentLinkedQueue<>();
    /**
     * Replies from initDeviceTwsSync, each reading twsState when the queue is drained.
     */
    private final Queue<Runnable> pendingRunnables = new ConcurrentLinkedQueue<>();
    /**
     * Every answer and event goes through this handler, because Flutter results and channel sends
     * belong on the platform thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final StatusPlugin events;
    private Context context;

    public LorvevelPlugin(MethodChannel channel, StatusPlugin events) {
        this.events = events;
    }

    /**
     * Starts the SDK with the context and sends its connection status codes to Dart; once a chip is
     * identified (1012) its pushes (battery, ANC) go to Dart too.
     */
    public void initDeviceLists(Context context) {
        // Must run before any Bluetooth or media method, since adapter and sendMusicControl read
        // this context.
        this.context = context;
        LorvevelSdkManager.getInstance().init(context);
        // Each status code is posted to the main thread, and Handler posts run in order, so Dart
        // sees codes in the order the SDK gave them.
        LorvevelSdkManager.getInstance().getConnector().registerConnectionListener(status -> {
            // The control is made here, before Dart hears of 1012 and calls on it from the main thread.
            if (status == 1012 && sdk().getDeviceControl() != null) {
                // Each 1012 attaches pushListener to the control present at that moment, so the
                // new link's battery and ANC pushes reach Dart.
                sdk().getDeviceControl().registerGlobalListener(pushListener);
            }
            // What was read on the link that ended is not the next link's.
            if (status == 1022) {
                twsState = null;
                ipInfo = null;
            }
            runOnUi(() -> events.sendStatusCode(status));
        });
    }

    /**
     * Only onChanged matters here; reads are answered by each call's own Reply, so onRead is
     * empty.
     */
    private final LorvevelDeviceListener pushListener = new LorvevelDeviceListener() {
        @Override
        public void onRead(LorvevelStatusCode code, LorvevelBaseMsg msg) {
        }

        @Override
        public void onChanged(LorvevelStatusCode code, LorvevelBaseMsg msg) {
            // Failed or empty pushes are dropped, and Dart gets no event for them.
            if (code != LorvevelStatusCode.STATUS_SUCCESS || msg == null) {
                return;
            }
            if (msg.getMsgID() == LorvevelMessageID.BATTERY_STATUS && msg.getMsgContent() instanceof LorvevelBatteryInfo) {
                // A push carries one level (agent, partner or box); the others are -1.
                LorvevelBatteryInfo info = (LorvevelBatteryInfo) msg.getMsgContent();
                // For example, master 80, slave -1 and box -1 give 80, so the one real level is
                // sent whichever source it came from.
                int level = Math.max(info.getMasterLevel(), Math.max(info.getSlaveLevel(), info.getBoxLevel()));
                runOnUi(() -> events.sendBattery(level));
            } else if (msg.getMsgID() == LorvevelMessageID.ANC_STATUS && msg.getMsgContent() instanceof List) {
                // Only the first entry of the ANC list is used; its filter goes to Dart as the ANC
                // status.
                int filter = firstAnc(msg.getMsgContent()).getFilter();
                runOnUi(() -> events.sendAncStatus(filter));
            }
        }
    };

    private static LorvevelSdkManager sdk() {
        return LorvevelSdkManager.getInstance();
    }

    /**
     * Two runOnUi calls from one thread run on the main looper in the order they were made.
     */
    void runOnUi(Runnable runnable) {
        mainHandler.post(runnable);
    }

    private void reply(MethodChannel.Result result, Object value) {
        runOnUi(() -> result.success(value));
    }

    /**
     * The details argument is always null. The code and message carry the reason, for example
     * NO_CONTROL or a status code's name.
     */
    private void fail(MethodChannel.Result result, String code, String message) {
        runOnUi(() -> result.error(code, message, null));
    }

    /** Runs job with the control, or answers with an error when there is none. */
    private <T> void with(T control, MethodChannel.Result result, Consumer<T> job) {
        // The caller fetches the control before this check, so job receives exactly the non-null
        // instance that was checked.
        if (control == null) {
            fail(result, "NO_CONTROL", "No device is connected");
        } else {
            job.accept(control);
        }
    }

    /** Answers Dart once from an SDK result: its content as convert makes it, or an error. */
    private class Reply implements LorvevelDeviceListener {
        private final MethodChannel.Result result;
        /**
         * Turns the message content into a codec value. A cast or index error it throws is
         * answered as BAD_CONTENT instead of escaping into the SDK's callback.
         */
        private final Function<Object, Object> convert;

        Reply(MethodChannel.Result result, Function<Object, Object> convert) {
            this.result = result;
            this.convert = convert;
        }

        @Override
        public void onRead(LorvevelStatusCode code, LorvevelBaseMsg msg) {
            if (code != LorvevelStatusCode.STATUS_SUCCESS) {
                // The error code is the status enum's name, so Dart can switch on it. The message
                // is the content's text when a message came, else the code's description.
                fail(result, code.name(), msg == null ? code.getDescription() : String.valueOf(msg.getMsgContent()));
                return;
            }
            try {
                // A null message gives convert null. ack ignores it, but a converter that
                // dereferences it throws, and that is answered as BAD_CONTENT.
                reply(result, convert.apply(msg == null ? null : msg.getMsgContent()));
            } catch (RuntimeException e) {
                fail(result, "BAD_CONTENT", e.toString());
            }
        }

        @Override
        public void onChanged(LorvevelStatusCode code, LorvevelBaseMsg msg) {
            // Change events are handled like reads, so a set acknowledged through onChanged still
            // answers Dart.
            onRead(code, msg);
        }
    }

    private Reply ack(MethodChannel.Result result) {
        // For sets: any successful reply becomes true, whatever content it carried.
        return new Reply(result, content -> true);
    }

    private Reply same(MethodChannel.Result result) {
        // Passes the content through unchanged, so it must already be a codec value such as an
        // Integer or Boolean.
        return new Reply(result, content -> content);
    }

    /**
     * Pairs alternate arguments as key then value, keeping insertion order. For example, map("on",
     * true, "level", 3) gives {on=true, level=3}. An odd count throws
     * ArrayIndexOutOfBoundsException, and a non-string key throws ClassCastException.
     */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static String name(Enum<?> value) {
        // An absent enum becomes null in the map instead of throwing.
        return value == null ? null : value.name();
    }

    void flushVersionRunnables() {
        // Polls until empty on the calling thread, so each runnable runs once and one added during
        // the drain runs in the same pass.
        for (Runnable runnable; (runnable = versionRunnables.poll()) != null; ) {
            runnable.run();
        }
    }

    void flushPendingRunnables() {
        // Each waiting initDeviceTwsSync reply runs once and reads twsState as it stands at that
        // moment.
        for (Runnable runnable; (runnable = pendingRunnables.poll()) != null; ) {
            runnable.run();
        }
    }

    /** Reads the TWS status, then the device info (TwsStatusListener, DeviceInfoListener), unless a read runs. */
    private synchronized void syncTws() {
        // Synchronized together with the flag, so concurrent callers start a single SDK read;
        // later callers only have their queued replies.
        if (!twsReading) {
            twsReading = true;
            // twsBusy is set here too, so getFirmwareVersion queues its reply instead of answering
            // from ipInfo while the read chain runs.
            twsBusy = true;
            // Callers reach this only inside with, after a device control was found.
            sdk().getDeviceControl().getTwsConnectStatus(new TwsStatusListener(this));
        }
    }

    void fetchDeviceInfo(boolean primaryConnected) {
        // primaryConnected is handed to DeviceInfoListener along with the request.
        sdk().getDeviceControl().getDeviceInfo(new DeviceInfoListener(this, primaryConnected));
    }

    void onBatteryInfo(PluginChannel.LevelCallback callback, LorvevelBaseMsg msg) {
        // Only the agent and partner levels are answered, as a two-element list such as [80, 75];
        // the box level is left out.
        LorvevelBatteryInfo info = (LorvevelBatteryInfo) msg.getMsgContent();
        List<Integer> levels = Arrays.asList(info.getMasterLevel(), info.getSlaveLevel());
        runOnUi(() -> callback.onBatteryLevels(levels));
    }

    public void initDeviceTwsSync(MethodCall call, MethodChannel.Result result) {
        with(sdk().getDeviceControl(), result, control -> {
            // The reply is queued before syncTws starts the read, so it is already waiting when
            // the queue is drained.
            pendingRunnables.add(() -> {
                TwsState state = twsState;
                if (state == null) {
                    fail(result, "STATUS_FAIL", "The TWS status could not be read");
                } else {
                    reply(result, map("primaryConnected", state.primaryConnected, "twsRightSide", state.twsRightSide));
                }
            });
            syncTws();
        });
    }

    public void getFirmwareVersion(MethodCall call, MethodChannel.Result result) {
        with(sdk().getDeviceControl(), result, control -> {
            versionRunnables.add(() -> {
                IpPair versions = ipInfo;
                if (versions == null) {
                    fail(result, "STATUS_FAIL", "The versions could not be read");
                } else {
                    reply(result, map("primaryIp", versions.primaryIp, "secondaryIp", versions.secondaryIp));
                }
            });
            // Cached versions are answered at once only when no read is in flight. Otherwise the
            // reply waits, and a read is started if none runs. A call after a finished read drains
            // immediately; a call during a read only queues.
            if (ipInfo != null && !twsBusy) {
                flushVersionRunnables();
            } else {
                syncTws();
            }
        });
    }

    public void getDeviceType(MethodCall call, MethodChannel.Result result) {
        // Needs no device control, because the type comes from the SDK manager itself.
        reply(result, sdk().getDeviceType().getName());
    }

    public void sendPairedNumQuery(MethodCall call, MethodChannel.Result result) {
        // Answers the number of entries in the link history.
        with(sdk().getDeviceControl(), result, control -> control.getLinkHistory(new Reply(result,
                content -> ((LorvevelLinkHistoryInfo) content).getLinkHistory().size())));
    }

    public void sendPairedNumCommand(int value, MethodCall call, MethodChannel.Result result) {
        with(sdk().getDeviceControl(), result, control -> control.getLinkHistory(new Reply(result, content -> {
            // value indexes the link history. An index past its end throws inside convert and is
            // answered as BAD_CONTENT.
            LorvevelLinkDeviceStatus entry = ((LorvevelLinkHistoryInfo) content).getLinkHistory().get(value);
            // String.trim removes trailing spaces and control characters such as NUL bytes from
            // the decoded name.
            return map("oldStatus", name(entry.getOldStatus()), "newStatus", name(entry.getNewSatatus()),
                    "name", new String(entry.getName(), StandardCharsets.UTF_8).trim(), "address", entry.getAddress());
        })));
    }

    public void getEqMode(MethodCall call, MethodChannel.Result result) {
        // Answers the running EQ, chosen as running chooses it, in eqMap form.
        with(sdk().getPeqControl(), result, peq -> peq.getRunningEQSetting(new Reply(result, content -> eqMap(running(content)))));
    }

    public void getAncSetting2(MethodCall call, MethodChannel.Result result) {
        with(sdk().getDeviceControl(), result, control -> control.getAncSetting(new Reply(result, content -> {
            LorvevelAncSettings anc = firstAnc(content);
            return map("ancMode", anc.getAncMode(), "filter", anc.getFilter(), "gain", anc.getGain());
        })));
    }

    public void getAutoPowerOffStatus2(MethodCall call, MethodChannel.Result result) {
        with(sdk().getDeviceControl(), result, control -> control.getAutoPowerOffStatus(same(result)));
    }

    /** Wear detection is the in-ear sensor, which the SDK reads and sets as auto play/pause. */
    public void getWearDetection(MethodCall call, MethodChannel.Result result) {
        // Uses the same SDK read as getPlayingOrPause, so both answer the same value.
        with(sdk().getDeviceControl(), result, control -> control.getAutoPlayPauseStatus(same(result)));
    }

    public void getDeviceInfo2(MethodCall call, MethodChannel.Result result) {
        // The first device of the info list is taken as the agent, and its name is answered.
        with(sdk().getDeviceControl(), result, control -> control.getDeviceInfo(new Reply(result,
                content -> agent(content).getDeviceName())));
    }

    /** The audio channel of the connected (agent) bud. */
    public void getAncModeStatus(MethodCall call, MethodChannel.Result result) {
        // Reads the channel from device info, not from the ANC setting; name turns it into its
        // enum name or null.
        with(sdk().getDeviceControl(), result, control -> control.getDeviceInfo(new Reply(result,
                content -> name(agent(content).getChannel()))));
    }

    public void getSidetoneState2(MethodCall call, MethodChannel.Result result) {
        // The level is cast to int so Dart receives an int.
        with(sdk().getDeviceControl(), result, control -> control.getSidetoneState(new Reply(result, content ->
                map("on", ((LorvevelSidetoneInfo) content).isOn(), "level", (int) ((LorvevelSidetoneInfo) content).getLevel()))));
    }

    public void setAmbientMode(MethodCall call, MethodChannel.Result result, byte cmd) {
        with(sdk().getDeviceControl(), result, control -> control.setAdvancedPassthroughStatus(cmd, ack(result)));
    }

    public void getAmbientMode(MethodCall call, MethodChannel.Result result) {
        with(sdk().getDeviceControl(), result, control -> control.getAdvancedPassthroughStatus(same(result)));
    }

    private BluetoothAdapter adapter() {
        // Reads the adapter through the stored context. A device without Bluetooth gives a null
        // adapter.
        return context.getSystemService(BluetoothManager.class).getAdapter();
    }

    private static Map<String, Object> device(BluetoothDevice device) {
        // getName can be null for a device with no known name; Dart then receives null.
        return map("name", device.getName(), "address", device.getAddress());
    }

    public void isBluetoothEnabled(MethodCall call, MethodChannel.Result result) {
        BluetoothAdapter adapter = adapter();
        // A missing adapter counts as disabled.
        reply(result, adapter != null && adapter.isEnabled());
    }

    /** Scans for LE devices for SCAN_MS and answers each one found once. */
    public void scanForDevices(MethodCall call, MethodChannel.Result result) {
        // Keyed by address, so repeated advertisements from one device overwrite a single entry.
        Map<String, Object> found = new ConcurrentHashMap<>();
        // rssi and the scan record are dropped; only the name and address are kept.
        BluetoothAdapter.LeScanCallback callback = (device, rssi, record) -> found.put(device.getAddress(), device(device));
        adapter().startLeScan(callback);
        // This runnable already runs on the main looper, so the result is answered directly after
        // the scan stops.
        mainHandler.postDelayed(() -> {
            adapter().stopLeScan(callback);
            result.success(new ArrayList<>(found.values()));
        }, SCAN_MS);
    }

    public void getPairedList(MethodCall call, MethodChannel.Result result) {
        List<Object> devices = new ArrayList<>();
        // Lists bonded devices only, so no scan is needed and the answer comes at once.
        for (BluetoothDevice device : adapter().getBondedDevices()) {
            devices.add(device(device));
        }
        reply(result, devices);
    }

    public void setWearDetection(MethodCall call, MethodChannel.Result result, byte cmd) {
        // Any non-zero cmd turns the feature on; 0 turns it off.
        with(sdk().getDeviceControl(), result, control -> control.setAutoPlayPauseStatus(cmd != 0, ack(result)));
    }

    /**
     * Connects over GATT when type is "GATT", else over SPP; the progress comes as status events.
     */
    public void connectDevice(MethodCall call, MethodChannel.Result result, String deviceName, String deviceId, String type) {
        // Checked before with, so a missing address answers BAD_ARGUMENT even when a connector
        // exists.
        if (deviceId == null) {
            fail(result, "BAD_ARGUMENT", "deviceId is missing");
            return;
        }
        with(sdk().getConnector(), result, connector -> {
            LorvevelDevice device = new LorvevelDevice();
            device.setDeviceName(deviceName);
            device.setTargetAddr(deviceId);
            // The same id serves as both the target address and the MAC.
            device.setDeviceMAC(deviceId);
            // The match ignores case, so "gatt" also picks BLE. Any other value, null included,
            // picks SPP.
            device.setPreferredProtocol("GATT".equalsIgnoreCase(type) ? ConnectionProtocol.PROTOCOL_BLE : ConnectionProtocol.PROTOCOL_SPP);
            connector.connect(device);
            // Answers true as soon as connect is called, not when the link is up. Progress and
            // failure arrive later as status codes.
            reply(result, true);
        });
    }

    public void setAutoPowerOff(MethodCall call, MethodChannel.Result result, int value) {
        with(sdk().getDeviceControl(), result, control -> control.setAutoPowerOffStatus(value, ack(result)));
    }

    public void getMultiAiStatus(MethodCall call, MethodChannel.Result result) {
        with(sdk().getDeviceControl(), result, control -> control.getMultiAIStatus(same(result)));
    }

    /** The SDK has no list of assistants. */
    public void getAiList(MethodCall call, MethodChannel.Result result) {
        fail(result, "NOT_SUPPORTED", "The SDK has no list of assistants");
    }

    public void getGestureStatus2(MethodCall call, MethodChannel.Result result) {
        // ALL requests every gesture. Each entry becomes a gestureId/actionId map, in the order
        // the list gives them.
        with(sdk().getDeviceControl(), result, control -> control.getGestureStatus(LorvevelGestureSettings.ALL, new Reply(result, content -> {
            List<Object> gestures = new ArrayList<>();
            for (Object gesture : (List<?>) content) {
                LorvevelGestureSettings settings = (LorvevelGestureSettings) gesture;
                gestures.add(map("gestureId", settings.getGestureId(), "actionId", settings.getActionId()));
            }
            return gestures;
        })));
    }

    public void getTouchStatus2(MethodCall call, MethodChannel.Result result) {
        with(sdk().getDeviceControl(), result, control -> control.getTouchStatus(same(result)));
    }

    public void confirmSetting(MethodCall call, MethodChannel.Result result, boolean state) {
        // true is sent as 1 and false as 0.
        with(sdk().getDeviceControl(), result, control -> control.setTouchStatus(state ? 1 : 0, ack(result)));
    }

    public void abortUpgrade(MethodCall call, MethodChannel.Result result) {
        // stopDataTransfer runs on a new thread so a wait on the device does not hold the calling
        // thread; its boolean is the answer.
        with(sdk().getFotaControl(), result, fota -> new Thread(() -> reply(result, fota.stopDataTransfer())).start());
    }

    /** The firmware versions as the FOTA control reads them (it waits for the device). */
    public void getVersion(MethodCall call, MethodChannel.Result result) {
        with(sdk().getFotaControl(), result, fota -> new Thread(() -> {
            // Dual asks for both buds' versions. A null info means no answer and is reported as
            // STATUS_TIMEOUT.
            FotaInfo info = fota.requestDFUInfo(FotaSettings.FotaTargetEnum.Dual);
            if (info == null) {
                fail(result, "STATUS_TIMEOUT", "The device did not answer");
            } else {
                reply(result, map("agentVersion", info.getAgentVersion(), "partnerVersion", info.getPartnerVersion()));
            }
        }).start());
    }

    public void disconnectDevice(MethodCall call, MethodChannel.Result result) {
        with(sdk().getConnector(), result, connector -> {
            // Answers true once disconnect is requested. The link's end reaches Dart later as a
            // status code, and 1022 also clears the TWS cache.
            connector.disconnect();
            reply(result, true);
        });
    }

    /**
     * Sets the gesture of each chosen side to its action, the name of a LorvevelGestureSettings
     * action constant (e.g. "PLAY_PAUSE").
     */
    private void setGestures(int leftId, String leftAction, int rightId, String rightAction, boolean left, boolean right,
                             MethodChannel.Result result) {
        with(sdk().getDeviceControl(), result, control -> {
            List<LorvevelGestureSettings> gestures = new ArrayList<>();
            try {
                if (left) {
                    // The action name is looked up by reflection as a static int field of
                    // LorvevelGestureSettings, so "PLAY_PAUSE" gives that constant's value. An
                    // unknown name throws NoSuchFieldException, and a null name throws
                    // NullPointerException.
                    gestures.add(new LorvevelGestureSettings(leftId, LorvevelGestureSettings.class.getField(leftAction).getInt(null)));
                }
                if (right) {
                    gestures.add(new LorvevelGestureSettings(rightId, LorvevelGestureSettings.class.getField(rightAction).getInt(null)));
                }
            } catch (ReflectiveOperationException | NullPointerException e) {
                // Nothing is sent when either name fails, so a bad right action also leaves the
                // left side unchanged.
                fail(result, "BAD_ARGUMENT", "Unknown action: " + leftAction + "/" + rightAction);
                return;
            }
            // Sides not chosen are left out of the list. With both flags false, an empty list is
            // still sent.
            control.setGestureStatus(gestures, ack(result));
        });
    }

    public void setSingleTapGesture(String action, Boolean left, Boolean right, MethodCall call, MethodChannel.Result result) {
        // The flags are boxed, and null counts as false.
        setGestures(LorvevelGestureSettings.SINGLE_TAP_LEFT, action, LorvevelGestureSettings.SINGLE_TAP_RIGHT, action,
                Boolean.TRUE.equals(left), Boolean.TRUE.equals(right), result);
    }

    public void setSingleTapActionPair(boolean isOpen, String leftGesture, String rightGesture, MethodCall call, MethodChannel.Result result) {
        // Closing sets both sides to ACTION_NONE; opening gives each side its own action. Both
        // sides are always sent.
        setGestures(LorvevelGestureSettings.SINGLE_TAP_LEFT, isOpen ? leftGesture : "ACTION_NONE",
                LorvevelGestureSettings.SINGLE_TAP_RIGHT, isOpen ? rightGesture : "ACTION_NONE", true, true, result);
    }

    /** Sets the filter alone (gain 0), without saving it. */
    public void setAncMode(MethodCall call, MethodChannel.Result result, byte mode) {
        LorvevelAncSettings settings = new LorvevelAncSettings();
        settings.setFilter(mode);
        with(sdk().getDeviceControl(), result, control -> control.setAncSetting(settings, false, ack(result)));
    }

    /** The SDK has no mute mode. */
    public void setMuteMode(MethodCall call, MethodChannel.Result result, byte mode) {
        fail(result, "NOT_SUPPORTED", "The SDK has no mute mode");
    }

    public void getMuteModeStatus(MethodCall call, MethodChannel.Result result) {
        fail(result, "NOT_SUPPORTED", "The SDK has no mute mode");
    }

    /**
     * Sends the phone's media player a key: cmd is a LorvevelGestureSettings action (PLAY_PAUSE,
     * NEXT_TRACK or PREVIOUS_TRACK).
     */
    public void sendMusicControl(MethodCall call, MethodChannel.Result result, byte cmd) {
        // Maps gesture action constants to media key codes. Any other cmd leaves 0, which is
        // rejected below. For example, NEXT_TRACK gives KEYCODE_MEDIA_NEXT.
        int key = cmd == LorvevelGestureSettings.PLAY_PAUSE ? KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                : cmd == LorvevelGestureSettings.NEXT_TRACK ? KeyEvent.KEYCODE_MEDIA_NEXT
                : cmd == LorvevelGestureSettings.PREVIOUS_TRACK ? KeyEvent.KEYCODE_MEDIA_PREVIOUS : 0;
        if (key == 0) {
            fail(result, "BAD_ARGUMENT", "Unknown music control: " + cmd);
            return;
        }
        AudioManager audio = context.getSystemService(AudioManager.class);
        // A down event followed by an up event makes one full key press.
        audio.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        audio.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        reply(result, true);
    }

    public void getAncStatus(MethodCall call, MethodChannel.Result result) {
        // Answers only the first ANC entry's filter, the same value pushListener sends.
        with(sdk().getDeviceControl(), result, control -> control.getAncSetting(new Reply(result, content -> firstAnc(content).getFilter())));
    }

    /** Whether the partner bud is connected to the agent. */
    public void getDeviceRole(MethodCall call, MethodChannel.Result result) {
        // Answers the SDK's TWS content as it is and does not touch the twsState cache.
        with(sdk().getDeviceControl(), result, control -> control.getTwsConnectStatus(same(result)));
    }

    /** Selects a stored EQ (0 the device's default), without saving. */
    public void setEqSettingByIndex(int categoryId, MethodCall call, MethodChannel.Result result) {
        // A null payload selects the stored setting by its id instead of sending bands.
        with(sdk().getPeqControl(), result, peq -> peq.setEQSetting(categoryId, null, false, ack(result)));
    }

    /** Whether a chip is connected and identified (its device control exists). */
    public void getDeviceManagerStatus(MethodCall call, MethodChannel.Result result) {
        // Needs no with check, because the answer is whether the control exists.
        reply(result, sdk().getDeviceControl() != null);
    }

    public void setSingleTapTouch(String action, boolean left, boolean right, MethodCall call, MethodChannel.Result result) {
        setGestures(LorvevelGestureSettings.SINGLE_TAP_LEFT, action, LorvevelGestureSettings.SINGLE_TAP_RIGHT, action, left, right, result);
    }

    public void setDeviceName2(MethodCall call, MethodChannel.Result result, String name) {
        with(sdk().getDeviceControl(), result, control -> control.setDeviceName(name, ack(result)));
    }

    public void setDoubleTapGesture(String action, Boolean left, Boolean right, MethodCall call, MethodChannel.Result result) {
        setGestures(LorvevelGestureSettings.DOUBLE_TAP_LEFT, action, LorvevelGestureSettings.DOUBLE_TAP_RIGHT, action,
                Boolean.TRUE.equals(left), Boolean.TRUE.equals(right), result);
    }

    public void setLongPressGesture(String action, boolean left, boolean right, MethodCall call, MethodChannel.Result result) {
        setGestures(LorvevelGestureSettings.LONG_PRESS_LEFT, action, LorvevelGestureSettings.LONG_PRESS_RIGHT, action, left, right, result);
    }

    public void setDoubleTapEnabled(boolean isOpen, String leftGesture, String rightGesture, MethodCall call, MethodChannel.Result result) {
        setGestures(LorvevelGestureSettings.DOUBLE_TAP_LEFT, isOpen ? leftGesture : "ACTION_NONE",
                LorvevelGestureSettings.DOUBLE_TAP_RIGHT, isOpen ? rightGesture : "ACTION_NONE", true, true, result);
    }

    /** Sends a whole command frame; the device's answer goes to Dart as a raw-data event. */
    public void sendRawBytes(byte[] rawData, MethodCall call, MethodChannel.Result result) {
        if (rawData == null) {
            fail(result, "BAD_ARGUMENT", "rawData is missing");
            return;
        }
        with(sdk().getDeviceControl(), result, control -> control.sendCustomCommand(new LorvevelCmdSettings(rawData, (byte) 0x5B),
                new Reply(result, content -> {
                    // The device's answer is posted as an event before the true reply is posted,
                    // so Dart sees the event first. Content that is not a byte array is answered
                    // as BAD_CONTENT.
                    runOnUi(() -> events.sendRawData((byte[]) content));
                    return true;
                })));
    }

    public void getOtaInfo(MethodCall call, MethodChannel.Result result) {
        with(sdk().getFotaControl(), result, fota -> reply(result, name(fota.getOTAStatus())));
    }

    public void getAllEqSettings(MethodCall call, MethodChannel.Result result) {
        with(sdk().getPeqControl(), result, peq -> peq.getAllEQSettings(new Reply(result, content -> {
            List<Object> list = new ArrayList<>();
            // Every stored EQ is mapped, in the order the SDK listed them.
            for (LorvevelEQSettings settings : eqList(content)) {
                list.add(eqMap(settings));
            }
            return list;
        })));
    }

    /** Whether auto play/pause (pause when a bud is taken out) is on. */
    public void getPlayingOrPause(MethodCall call, MethodChannel.Result result) {
        with(sdk().getDeviceControl(), result, control -> control.getAutoPlayPauseStatus(same(result)));
    }

    public void noopCall(MethodCall call, MethodChannel.Result result) {
        // Answers null, so the Dart future completes for calls that have nothing to do.
        reply(result, null);
    }

    /** The share mode state (two phones on the buds). */
    public void getTwoDeviceConnectStatus(MethodCall call, MethodChannel.Result result) {
        // The state byte is widened to int for Dart.
        with(sdk().getDeviceControl(), result, control -> control.getShareModeState(new Reply(result,
                content -> (int) ((LorvevelShareModeInfo) content).getState())));
    }

    /** The device link needs an address, which this call does not carry. */
    public void changeTwoDeviceControl(MethodCall call, MethodChannel.Result result, byte cmd) {
        fail(result, "NOT_SUPPORTED", "No device address to link");
    }

    public void setTouchPanel(MethodCall call, MethodChannel.Result result, byte cmd) {
        // cmd is sent as the touch status directly, unlike confirmSetting, which maps a boolean to
        // 0 or 1.
        with(sdk().getDeviceControl(), result, control -> control.setTouchStatus(cmd, ack(result)));
    }

    /**
     * Checks the battery levels against the FOTA threshold (too low: event 105), then transfers the
     * bin (both bins when rightPath is given) and applies it at STATUS_REBOOT; the statuses go to Dart
     * as events 101..107. Answers whether the transfer started.
     */
    public void startOtaUpdate(MethodCall call, MethodChannel.Result result, int leftBattery, int rightBattery, String leftPath,
                               String rightPath) {
        // A fresh FotaSettings supplies the battery threshold, and the right level is checked only
        // for a dual update. With a threshold of 30, left 50 and right 20 pass a single update but
        // stop a dual one with event 105.
        FotaSettings settings = new FotaSettings();
        if (leftBattery < settings.getBatteryLevelThrd() || (rightPath != null && rightBattery < settings.getBatteryLevelThrd())) {
            events.sendOtaStatus(105);
            result.success(false);
            return;
        }
        settings.setLeftBinFilePath(leftPath);
        // A single update's one bin goes in both places: the stacks read it from either.
        settings.setRightBinFilePath(rightPath != null ? rightPath : leftPath);
        // A right path makes the target Dual; without one it is Single.
        settings.setFotaTarget(rightPath != null ? FotaSettings.FotaTargetEnum.Dual : FotaSettings.FotaTargetEnum.Single);
        // startDataTransfer runs on its own thread and its return value is the answer. Statuses
        // keep arriving through the listener afterwards.
        with(sdk().getFotaControl(), result, fota -> new Thread(() -> reply(result, fota.startDataTransfer(settings,
                new LorvevelFOTAControl.LorvevelFOTAStatusListener() {
                    @Override
                    public void onFotaProgressChanged(int progress) {
                    }

                    @Override
                    public void onFotaStatusChanged(FotaStatus status) {
                        // Statuses mapped to 0 are not sent.
                        int code = otaCode(status);
                        if (code != 0) {
                            runOnUi(() -> events.sendOtaStatus(code));
                        }
                        if (status == FotaStatus.STATUS_REBOOT) {
                            // applyNewFirmware is handed to Scheduler.post rather than called
                            // inside this status callback, and it gets the same threshold as the
                            // start check.
                            Scheduler.post(() -> fota.applyNewFirmware(settings.getBatteryLevelThrd()), 0);
                        }
                    }
                }))).start());
    }

    /**
     * For example, STATUS_STARTED gives 101, and STATUS_REBOOT gives 102 before the apply step.
     * Any status not listed gives 107, and the two that map to 0 are never sent.
     */
    private static int otaCode(FotaStatus status) {
        switch (status) {
            case STATUS_STARTED:
                return 101;
            case STATUS_REBOOT:
                return 102;
            case STATUS_SUCCEED:
                return 103;
            case USER_CANCELED:
                return 104;
            case BATTERY_LOW:
                return 105;
            case STATUS_AUTO_REBOOT:
                return 106;
            case STATUS_UNKNOWN:
            case STATUS_READY_TO_UPDATE_FILESYSTEM:
                return 0;
            default:
                return 107;
        }
    }

    /** 1 = off, 2 = on. */
    public void setSmartSwitch(MethodCall call, MethodChannel.Result result, byte cmd) {
        with(sdk().getDeviceControl(), result, control -> control.setSmartSwitchStatus(cmd, ack(result)));
    }

    public void getBattery(MethodCall call, MethodChannel.Result result) {
        // Answers through BatteryListener with result.success, not through Reply.
        with(sdk().getDeviceControl(), result, control -> control.getBatteryInfo(new BatteryListener(this, result::success)));
    }

    public void getRunningEq(MethodCall call, MethodChannel.Result result) {
        // Answers only the running EQ's category id.
        with(sdk().getPeqControl(), result, peq -> peq.getRunningEQSetting(new Reply(result, content -> running(content).getCategoryId())));
    }

    public void cancelOtaUpdate(MethodCall call, MethodChannel.Result result) {
        with(sdk().getFotaControl(), result, fota -> new Thread(() -> {
            boolean stopped = fota.stopDataTransfer();
            reply(result, stopped);
        }).start());
    }

    public void setEqCustomGain(int categoryId, int index, List<Object> gainList, MethodCall call, MethodChannel.Result result) {
        // Never saved; setEqPreset makes the same edit but lets Dart choose whether to save.
        editEq(categoryId, false, result, payload -> setGains(payload, index, gainList));
    }

    /** Turns share mode (two phones on the buds) on or off. */
    public void setDualDevice(boolean value, MethodCall call, MethodChannel.Result result) {
        // true is sent as 1 and false as 0.
        with(sdk().getDeviceControl(), result, control -> control.setShareMode((byte) (value ? 1 : 0), ack(result)));
    }

    public void setEqPreset(int categoryId, int index, List<Object> gainList, boolean saveOrNot, MethodCall call,
                            MethodChannel.Result result) {
        editEq(categoryId, saveOrNot, result, payload -> setGains(payload, index, gainList));
    }

    public void setEqCustom(List<Object> frequencyList, List<Object> gainList, List<Object> qList, double globalGain, int originId,
                            MethodCall call, MethodChannel.Result result) {
        // The edit starts from originId's stored bands and is written back to originId.
        editEq(originId, false, result, payload -> {
            List<LorvevelEQPayload.EQIDParam> bands = new ArrayList<>();
            for (int i = 0; i < frequencyList.size(); i++) {
                // Existing bands are edited in place and keep their band type; positions past the
                // stored list get new bands. With 3 stored bands and 5 frequencies, bands 0 to 2
                // are kept and bands 3 and 4 are added as peaking.
                LorvevelEQPayload.EQIDParam band = i < payload.getIirParams().size()
                        ? payload.getIirParams().get(i) : new LorvevelEQPayload.EQIDParam();
                if (i >= payload.getIirParams().size()) {
                    band.setBandType(2); // a band Dart adds is a peaking band
                }
                // gainList and qList are read at the same index, so each must be at least as long
                // as frequencyList; a shorter one throws IndexOutOfBoundsException.
                band.setFrequency(((Number) frequencyList.get(i)).floatValue());
                band.setGainValue(((Number) gainList.get(i)).floatValue());
                band.setQValue(((Number) qList.get(i)).floatValue());
                bands.add(band);
            }
            // Stored bands past frequencyList's length are dropped, because only the built list is
            // kept, and bandCount follows its size.
            payload.setIirParams(bands);
            payload.setBandCount(bands.size());
            // One global gain sets both channels.
            payload.setLeftGain((float) globalGain);
            payload.setRightGain((float) globalGain);
        });
    }

    public void getSmartSwitchStatus2(MethodCall call, MethodChannel.Result result) {
        with(sdk().getDeviceControl(), result, control -> control.getSmartSwitchStatus(same(result)));
    }

    /** Sets ANC mode, filter and gain, without saving them. */
    public void changeAncMode(int ancMode, int filterMode, double gain, MethodCall call, MethodChannel.Result result) {
        LorvevelAncSettings settings = new LorvevelAncSettings();
        // All three fields are set, unlike setAncMode, which sets only the filter.
        settings.setAncMode(ancMode);
        settings.setFilter(filterMode);
        settings.setGain(gain);
        with(sdk().getDeviceControl(), result, control -> control.setAncSetting(settings, false, ack(result)));
    }

    private static LorvevelDevice agent(Object content) {
        // An empty info list throws IndexOutOfBoundsException here.
        return (LorvevelDevice) ((List<?>) content).get(0);
    }

    private static LorvevelAncSettings firstAnc(Object content) {
        return (LorvevelAncSettings) ((List<?>) content).get(0);
    }

    @SuppressWarnings("unchecked")
    private static List<LorvevelEQSettings> eqList(Object content) {
        // Unchecked cast: a wrong element type fails only when that element is read.
        return (List<LorvevelEQSettings>) content;
    }

    /** The running EQ (status 1), else the first. */
    private static LorvevelEQSettings running(Object content) {
        // The first entry with status 1 wins, so statuses [0, 1, 1] pick the second entry.
        for (LorvevelEQSettings settings : eqList(content)) {
            if (settings.getStatus() == 1) {
                return settings;
            }
        }
        // An empty list throws here.
        return eqList(content).get(0);
    }

    private static Map<String, Object> eqMap(LorvevelEQSettings settings) {
        LorvevelEQPayload payload = settings.getEqPayload();
        // eqPayload starts as null and is replaced only when the setting carries a payload.
        Map<String, Object> map = map("categoryId", settings.getCategoryId(), "status", settings.getStatus(), "eqPayload", null);
        if (payload != null) {
            List<Object> bands = new ArrayList<>();
            // A null band list is treated as empty.
            for (LorvevelEQPayload.EQIDParam band : payload.getIirParams() == null ? new ArrayList<LorvevelEQPayload.EQIDParam>() : payload.getIirParams()) {
                // The floats are widened to double so Dart receives a double for each.
                bands.add(map("frequency", (double) band.getFrequency(), "qValue", (double) band.getQValue(),
                        "gainValue", (double) band.getGainValue(), "bandType", band.getBandType()));
            }
            map.put("eqPayload", map("iirParams", bands, "bandCount", payload.getBandCount(), "leftGain", (double) payload.getLeftGain(),
                    "rightGain", (double) payload.getRightGain(), "index", payload.getIndex(), "sampleRate", payload.getSampleRate()));
        }
        return map;
    }

    private static void setGains(LorvevelEQPayload payload, int index, List<Object> gainList) {
        // Stops at the shorter of gainList and the stored bands. With 10 gains and 8 bands, the
        // first 8 are set and the extra gains are ignored; with fewer gains, the remaining bands
        // keep their gain.
        for (int i = 0; i < gainList.size() && i < payload.getIirParams().size(); i++) {
            payload.getIirParams().get(i).setGainValue(((Number) gainList.get(i)).floatValue());
        }
        // index is set even when no gain was applied.
        payload.setIndex(index);
    }

    /**
     * Sets categoryId's EQ to a copy of its stored payload (or the running one's when it has none),
     * as edit changes it.
     */
    private void editEq(int categoryId, boolean save, MethodChannel.Result result, Consumer<LorvevelEQPayload> edit) {
        // All settings are read first so the edit can start from the stored bands; the set is sent
        // only afterwards.
        with(sdk().getPeqControl(), result, peq -> peq.getAllEQSettings(new BaseCallback() {
            @Override
            public void onRead(LorvevelStatusCode code, LorvevelBaseMsg msg) {
                if (code != LorvevelStatusCode.STATUS_SUCCESS) {
                    // A failed read answers at once, and nothing is set.
                    fail(result, code.name(), code.getDescription());
                    return;
                }
                // Starts from the running setting, replaced by the last entry whose id matches. An
                // unknown id therefore edits a copy of the running bands and sets them under
                // categoryId.
                LorvevelEQSettings base = running(msg.getMsgContent());
                for (LorvevelEQSettings settings : eqList(msg.getMsgContent())) {
                    if (settings.getCategoryId() == categoryId) {
                        base = settings;
                    }
                }
                // Edits change existing bands, so a setting without a payload cannot be edited.
                if (base.getEqPayload() == null) {
                    fail(result, "STATUS_FAIL", "No stored bands to edit for category " + categoryId);
                    return;
                }
                Gson gson = new Gson();
                // The JSON round trip builds a deep copy, so the edit does not change the SDK's
                // stored object.
                LorvevelEQPayload payload = gson.fromJson(gson.toJson(base.getEqPayload()), LorvevelEQPayload.class);
                edit.accept(payload);
                // save decides whether the device keeps the change.
                peq.setEQSetting(categoryId, payload, save, ack(result));
            }
        }));
    }
}
