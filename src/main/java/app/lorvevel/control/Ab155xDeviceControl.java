/*
 * Adapts the public device-control interface to a queue of MMI stages. Each public call packs its
 * arguments into a FlowRequest under string keys and hands it to LorvevelSdkManager, which later
 * calls executeFlow to run the matching do* method. The do* methods either answer at once or queue
 * commands on mmiManager, whose replies come back through the MmiListener callbacks further down.
 * Those callbacks update the shared state: partnerExists, agentIsRight, ancSettings and the
 * gesture lists in GestureStore. When a reply completes the running flow, they call updateResult,
 * which delivers the result on a new thread and starts the next flow; onProgress instead pushes
 * unsolicited changes through updateGlobalResult.
 */
package app.lorvevel.control;

import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.control.LorvevelDeviceControl;
import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.message.LorvevelAncSettings;
import com.lorvevel.sdk.api.message.LorvevelAncStatusMsg;
import com.lorvevel.sdk.api.message.LorvevelAncUserTriggerSettings;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.message.LorvevelBatteryInfo;
import com.lorvevel.sdk.api.message.LorvevelCmdSettings;
import com.lorvevel.sdk.api.message.LorvevelDeviceInfoMsg;
import com.lorvevel.sdk.api.message.LorvevelEarCanalCompensationInfo;
import com.lorvevel.sdk.api.message.LorvevelGestureMsg;
import com.lorvevel.sdk.api.message.LorvevelGestureSettings;
import com.lorvevel.sdk.api.message.LorvevelMyBudsInfo;
import com.lorvevel.sdk.api.message.LorvevelMyBudsMsg;
import com.lorvevel.sdk.api.message.LorvevelOTAInfo;
import com.lorvevel.sdk.api.message.LorvevelOTAInfoMsg;
import com.lorvevel.sdk.api.message.LorvevelSealingInfo;
import com.lorvevel.sdk.api.message.LorvevelSidetoneInfo;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelNotifyModuleId;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;
import com.lorvevel.sdk.api.utils.AudioChannel;
import com.lorvevel.sdk.api.utils.ConnectionProtocol;
import com.lorvevel.sdk.api.utils.DeviceRole;
import com.lorvevel.sdk.api.utils.DeviceType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.listener.MmiListener;
import app.listener.MmiStageManager;
import app.mmi2.RaceFindMeStage;
import app.mmi2.NvKeyWriteFullKey;
import app.mmi2.SetClassicDeviceNameFlow;
import app.mmi2.SetClassicDeviceNameRelayFlow;
import app.fota.util.HexUtil;
import app.role.DeviceRole2;
import lorvevel.host.AbstractHost;
import transport.BleTransport;
import transport.ClassicTransport;
import transport.Transport;
import app.gesture.GestureInfo;
import app.gesture.GestureStore;

/**
 * Each instance serves the one device reached through the Connector passed in. It is both the
 * caller of its MmiStageManager and that manager's listener, so the request side (the do* methods)
 * and the reply side (the on* callbacks) meet in the fields declared below.
 */
public class Ab155xDeviceControl extends SdkBaseControl implements LorvevelDeviceControl, MmiListener {
    /**
     * Besides being the log tag, this is the key under which the constructor registers this object
     * with mmiManager.
     */
    protected String tag = "AB155xDeviceControl";
    LorvevelLogger logger2 = LorvevelLogger.getInstance();

    Connector connection;
    /**
     * Comes from the connector. Callbacks fill in its name, firmware version, battery level and
     * channel, and it is the first entry of every device-info result.
     */
    LorvevelDevice agentDevice;

    AbstractHost deviceRecord;
    /**
     * Built here rather than taken from the connector. Replies for any role other than the agent
     * write into it, and it is added to the device-info result only when a non-agent role answers.
     */
    LorvevelDevice partnerDevice;
    /**
     * Cached ANC state shared by the set and get paths. applyAncFilter writes the requested filter
     * and gains, and onByteShort, onShort, onProgress and onData overwrite parts of it from
     * replies. Most ANC results hand out this same object inside a list.
     */
    LorvevelAncSettings ancSettings;

    String targetAddress;

    /**
     * Chosen once in the constructor from the agent's preferred protocol and handed to the stage
     * manager.
     */
    Transport transport;
    MmiStageManager mmiManager;

    /**
     * Channel and behavior codes of the last successful find-me request, stored by OnRespSuccess
     * and reported by doGetFindMyBuds without asking the device. Both read 0 until a find-me
     * request succeeds.
     */
    volatile int deviceChannel = 0;
    volatile int behavior = 0;

    /**
     * Set by onBoolean, the reply to queueCheckAgentSide. It decides which gesture-id parity
     * belongs to the agent and which sealing byte counts as right or left. The volatile fields are
     * written by the callbacks and read by the do* methods, which may run on different threads.
     */
    volatile boolean agentIsRight = false;
    /**
     * Whether a second earbud is linked, updated by onEnabled and by TWS_STATUS pushes. It starts
     * false, so until one of them runs, requests are treated as agent-only.
     */
    volatile boolean partnerExists = false;
    /**
     * Set when the partner acknowledges a multi-AI write in onFlagEvent, so that the agent's later
     * acknowledgement can finish the flow. It is cleared before each new write.
     */
    volatile boolean partnerAiPending = false;
    /**
     * aiIndex holds the index last requested by doSetMultiAiStatus and is what a successful set
     * reports. vaIndex holds the agent's index from the last onThreeValues reply, and the
     * partner's index is compared against it.
     */
    volatile int aiIndex = 0;
    volatile int vaIndex = 0;
    /**
     * Last status byte delivered by onByteEvent or onStatus.
     */
    volatile byte statusByte;

    /**
     * Keys of the parameter maps. Each public setter stores its arguments under these names, and
     * the matching do* method or callback reads them back with a cast. A key read on one side must
     * therefore have been stored on the other, or the read returns null.
     */
    private final String deviceNameKey = "DEVICE_NAME";
    private final String deviceChannelKey = "DEVICE_CHANNEL";
    private final String behaviorKey = "BEHAVIOR";
    private final String multiAiKey = "MULTIAI";
    protected final String gestureKey = "GESTURE";
    protected final String gestureListKey = "GESTURELIST";
    protected final String resetGestureKey = "RESET_GESTURE";
    private final String ancPassthruFilterKey = "ANC_PASSTHRU_FILTER";
    private final String ancPassthruGainKey = "ANC_PASSTHRU_GAIN";
    private final String ancSaveOrNotKey = "ANC_SAVE_OR_NOT";
    private final String ancFilterModeKey = "ANC_FILTER_MODE";
    protected final String autoPauseKey = "AUTO_PAUSE_ONOFF";
    protected final String autoPowerOffIntervalKey = "AUTO_POWER_OFF_INTERVAL";
    private final String smartSwitchStatusKey = "SMART_SWITCH_STATUS";
    private final String sendCustomCmdKey = "SEND_CUSTOM_CMD";
    private final String respCustomTypeKey = "RESP_CUSTOM_TYPE";
    protected final String shareModeOnOffKey = "SHARE_MODE_ONOFF";

    /**
     * Everything is derived from the connector's device, so it is read first. Its target address
     * selects the host record and the transport, and its preferred protocol is copied to the
     * partner so both report the same protocol.
     */
    public Ab155xDeviceControl(Connector c) {
        connection = c;
        agentDevice = connection.getDevice();
        targetAddress = agentDevice.getTargetAddr();
        deviceRecord = connection.getConnectionMgr().getHost(targetAddress);
        partnerDevice = new LorvevelDevice();
        partnerDevice.setPreferredProtocol(agentDevice.getPreferredProtocol());
        ancSettings = new LorvevelAncSettings();
        // Only PROTOCOL_BLE gets the BLE transport; every other protocol value gets the classic
        // transport.
        transport = agentDevice.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE ?
                new BleTransport(agentDevice.getTargetAddr()) : new ClassicTransport(agentDevice.getTargetAddr());
        // The stage manager shares the same address, host record and transport. Registering this
        // object as its listener is what routes replies to the callbacks further down.
        mmiManager = new MmiStageManager(targetAddress, deviceRecord, transport);
        mmiManager.setListener(tag, this);
        mmiManager.setStopOnFail(true);
    }

    /**
     * Public requests like this one do no device work themselves. They queue a FlowRequest
     * carrying the message id the result will use, and executeFlow later calls the matching do*
     * method when the manager runs that flow.
     */
    @Override
    public void getDeviceInfo(LorvevelDeviceListener listener) {
        FlowRequest flowObj = new FlowRequest(LorvevelSdkManager.FlowType.GET_DEVICE_INFO,
                LorvevelMessageID.DEVICE_INFO, listener);
        LorvevelSdkManager.getInstance().addFlow(flowObj);
    }

    /**
     * Queues the identity queries for the agent, then the same queries for the partner if one is
     * known. Replies land in onBoolean (side), onNamed (firmware version), onDetailed (name) and
     * onRequestInfo (VID and PID). Only onRequestInfo sends the result: after the agent's reply
     * when the agent is alone, or after the partner's reply otherwise. The other replies just fill
     * in the device objects that result carries.
     */
    public void doGetDeviceInfo(FlowRequest flowObj) {
        logger2.d(tag, "function = doGetDeviceInfo-begin");

        mmiManager.queueCheckAgentSide();
        mmiManager.queueGetFwVersion(DeviceRole2.AGENT);
        // The MAC reported for the agent is the address this controller was built for.
        agentDevice.setDeviceMAC(agentDevice.getTargetAddr());
        mmiManager.queueGetDeviceName(DeviceRole2.AGENT);
        mmiManager.queueGetFwInfo(DeviceRole2.AGENT);

        // partnerExists is whatever the last TWS status said. Before any TWS query it is false, so
        // the partner is not asked and only the agent is reported.
        if (partnerExists) {
            mmiManager.queueGetFwVersion(DeviceRole2.PARTNER);
            mmiManager.queueGetDeviceName(DeviceRole2.PARTNER);
            mmiManager.queueGetFwInfo(DeviceRole2.PARTNER);

            // Roles are set while queueing, not from replies: a pair is reported as TWS master and
            // slave, a lone device as master.
            agentDevice.setRole(DeviceRole.TWS_MASTER);
            agentDevice.setConnectable(true);
            partnerDevice.setDeviceMAC(agentDevice.getTargetAddr());
            partnerDevice.setRole(DeviceRole.TWS_SLAVE);
            partnerDevice.setConnectable(false);
        } else {
            agentDevice.setRole(DeviceRole.MASTER);
            agentDevice.setConnectable(true);
        }

        logger2.d(tag,"function = doGetDeviceInfo-end");
    }

    @Override
    public void getAncSetting(LorvevelDeviceListener listener) {
        logger2.d(tag,"function = getAncSetting-begin");

        FlowRequest flowObj = new FlowRequest(LorvevelSdkManager.FlowType.GET_ANC_SETTINGS, LorvevelMessageID.ANC_STATUS, listener);
        LorvevelSdkManager.getInstance().addFlow(flowObj);

        logger2.d(tag,"function = getAncSetting-end");
    }

    /**
     * Two reads in a fixed order. The ANC status reply (onByteShort) stores the filter byte and
     * ANC gain, and the pass-through gain reply (onShort) then combines both into the result. If
     * the order were swapped, onShort would map a stale filter byte.
     */
    public void doGetAncSettings(FlowRequest flowObj) {
        logger2.d(tag, "function = doGetAncSettings-begin");
        mmiManager.queueGetAncStatus();
        mmiManager.queueGetPassThruGain();
        logger2.d(tag, "function = doGetAncSettings-end");
    }

    /**
     * Only packs the arguments. The write2flash flag travels with the request and decides in
     * doSetAncSettings whether an NV read and write follow.
     */
    @Override
    public void setAncSetting(LorvevelAncSettings ancSetting, boolean write2flash, LorvevelDeviceListener listener) {
        logger2.d(tag, "function = setAncSetting-begin");

        HashMap<String, Object> params = new HashMap<>();
        params.put(this.ancPassthruFilterKey, ancSetting.getFilter());
        params.put(this.ancPassthruGainKey, ancSetting.getGain());
        params.put(this.ancSaveOrNotKey, write2flash);
        params.put(this.ancFilterModeKey, ancSetting.getAncMode());

        FlowRequest flowObj = new FlowRequest(LorvevelSdkManager.FlowType.SET_ANC_SETTINGS, LorvevelMessageID.ANC_STATUS,
                params, listener);
        LorvevelSdkManager.getInstance().addFlow(flowObj);

        logger2.d(tag, "function = setAncSetting-end");
    }

    /**
     * Called by the flow manager with the flow it is starting. Returns false for any type without
     * a case here, such as GET_AUTO_POWER_OFF_STATUS, which the public API answers directly
     * instead of queueing.
     */
    @Override
    protected boolean executeFlow(FlowRequest flowObj) {
        logger2.d(tag, "function = execFlow");
        switch (flowObj.getType()) {
            case GET_DEVICE_INFO:
                doGetDeviceInfo(flowObj);
                break;
            case GET_ANC_SETTINGS:
                doGetAncSettings(flowObj);
                break;
            case GET_AUTO_PLAY_PAUSE_STATUS:
                doGetAutoPlayPauseStatus(flowObj);
                break;
            case GET_MULTI_AI_STATUS:
                doGetMultiAiStatus(flowObj);
                break;
            case GET_FIND_MY_BUDS:
                doGetFindMyBuds(flowObj);
                break;
            case GET_GESTURE_STATUS:
                doGetGestureStatus(flowObj);
                break;
            case GET_RUNNING_OTA_INFO:
                doGetRunningOtaInfo(flowObj);
                break;
            case GET_TWS_CONNECT_STATUS:
                doGetTwsConnectStatus(flowObj);
                break;
            case GET_SEALING_STATUS:
                doGetSealingStatus(flowObj);
                break;
            case GET_BATTERY_INFO:
                doGetBatteryInfo(flowObj);
                break;
            case GET_SMART_SWITCH_STATUS:
                doGetSmartSwitchStatus(flowObj);
                break;
            case GET_TOUCH_STATUS:
                doGetTouchStatus(flowObj);
                break;
            case SEND_CUSTOM_CMD:
                doSendCustomCmd(flowObj);
                break;
            case GET_SDK_VERSION:
                doGetSdkVersion();
                break;
            case SET_DEVICE_NAME:
                doSetDeviceName(flowObj);
                break;
            case SET_ANC_SETTINGS:
                doSetAncSettings(flowObj);
                break;
            case SET_AUTO_PLAY_PAUSE_STATUS:
                doSetAutoPlayPauseStatus(flowObj);
                break;
            case SET_MULTI_AI_STATUS:
                doSetMultiAiStatus(flowObj);
                break;
            case SET_FIND_MY_BUDS:
                doSetFindMyBuds(flowObj);
                break;
            case SET_GESTURE_STATUS:
                doSetGestureStatus(flowObj);
                break;
            case RESET_GESTURE_STATUS:
                doResetGestureStatus(flowObj);
                break;
            case SET_SMART_SWITCH_STATUS:
                doSetSmartSwitchStatus(flowObj);
                break;
            case SET_TOUCH_STATUS:
                doSetTouchStatus(flowObj);
                break;
            default:
                return false;
        }

        return true;
    }

    /**
     * Delivers a flow's result on a freshly started thread, so the callback that produced it is
     * not held up by listener code. GET-type flows go through notifyGlobalRead and onRead, and
     * SET-type flows through notifyGlobalChanged and onChanged; a type in neither list reaches
     * nobody. The global notice is sent even when the flow has no listener, so flows queued with a
     * null listener, like the one onProgress starts, still surface.
     */
    protected void dispatchResult(final FlowRequest flowObj, final LorvevelStatusCode status, final LorvevelBaseMsg data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    switch (flowObj.getType()) {
                        case GET_DEVICE_INFO:
                        case GET_ANC_SETTINGS:
                        case GET_AUTO_PLAY_PAUSE_STATUS:
                        case GET_AUTO_POWER_OFF_STATUS:
                        case GET_MULTI_AI_STATUS:
                        case GET_FIND_MY_BUDS:
                        case GET_GESTURE_STATUS:
                        case GET_RUNNING_OTA_INFO:
                        case GET_TWS_CONNECT_STATUS:
                        case GET_SEALING_STATUS:
                        case GET_SEALING_STATUS_WITH_MUSIC:
                        case GET_BATTERY_INFO:
                        case GET_SMART_SWITCH_STATUS:
                        case GET_TOUCH_STATUS:
                        case SEND_CUSTOM_CMD:
                        case GET_SDK_VERSION:
                        case GET_SHARE_MODE_STATE:
                        case GET_SIDETONE_STATUS:
                        case GET_ADVANCED_PASSTHROUGH_STATUS:
                        case GET_ENVIRONMENT_DETECTION_INFO:
                        case GET_ENVIRONMENT_DETECTION_STATUS:
                        case GET_EAR_CANAL_COMPENSATION_STATUS:
                            notifyGlobalRead(status, data);
                            logger2.d(tag, "state = updateOnRead: " + flowObj.getType());
                            // The listener is optional; a null one only skips the direct callback.
                            if (flowObj.getListener() != null) {
                                flowObj.getListener().onRead(status, data);
                            }
                            break;
                        case SET_DEVICE_NAME:
                        case SET_ANC_SETTINGS:
                        case SET_AUTO_PLAY_PAUSE_STATUS:
                        case SET_AUTO_POWER_OFF_STATUS:
                        case SET_MULTI_AI_STATUS:
                        case SET_FIND_MY_BUDS:
                        case SET_GESTURE_STATUS:
                        case RESET_GESTURE_STATUS:
                        case SYNC_CRC_WITH_DEVICE:
                        case SET_SMART_SWITCH_STATUS:
                        case SET_TOUCH_STATUS:
                        case SET_SHARE_MODE:
                        case SET_SIDETONE_STATUS:
                        case SET_ADVANCED_PASSTHROUGH_STATUS:
                        case START_ANC_USER_TRIGGER:
                        case STOP_ANC_USER_TRIGGER:
                        case RESTORE_ANC_USER_TRIGGER_COEF:
                        case UPDATE_ANC_USER_TRIGGER_COEF:
                        case SET_ENVIRONMENT_DETECTION_STATUS:
                        case SET_EAR_CANAL_COMPENSATION_STATUS:
                            notifyGlobalChanged(status, data);
                            logger2.d(tag, "state = updateOnChanged: " + flowObj.getType());
                            if (flowObj.getListener() != null) {
                                flowObj.getListener().onChanged(status, data);
                            }
                            break;
                    }
                } catch (Exception e) {
                    // Any exception from the global hooks or the listener is logged here and never
                    // reaches the caller of updateResult.
                    logger2.e(e);
                }
            }
        }).start();
    }

    /**
     * Pushes unsolicited device state to global observers without touching the running flow or
     * advancing the queue. Only the listed message ids are forwarded, each marked as a push; any
     * other id is dropped silently.
     */
    void updateGlobalResult(LorvevelStatusCode status, LorvevelBaseMsg data) {
        logger2.d(tag, "function = updateGlobalResult");
        switch (data.getMsgID()) {
            case TWS_STATUS:
                // The content must be a Boolean. The new value is mirrored to the SDK manager
                // before the push, so code reading it there sees the same state.
                partnerExists = (boolean) data.getMsgContent();
                LorvevelSdkManager.getInstance().partnerExists = partnerExists;
                logger2.d(tag, "variable = mIsPartnerExisting: " + partnerExists);
                // falls through: the TWS status is pushed as well
            case ANC_STATUS:
            case BATTERY_STATUS:
            case SHARE_MODE_STATE:
            case TOUCH_STATUS:
            case ADVANCED_PASSTHROUGH_STATUS:
            case ENVIRONMENT_DETECTION_INFO:
                data.setPush(true);
                notifyGlobalChanged(status, data);
                break;
        }
    }

    /**
     * Single exit for flow results. It takes the manager's lock, reads the running flow and hands
     * it to dispatchResult; if the lock cannot be had or no flow is running, nothing is delivered.
     * In every case the lock is released if held and runNextFlow is called, so each call advances
     * the queue by one step, including calls from sendCancel and sendFail.
     */
    protected void updateResult(LorvevelStatusCode status, LorvevelBaseMsg data) {
        logger2.d(tag, "function = updateResult");
        try {
            // The plain tryLock takes a free lock at once; only when that fails does the timed
            // form wait up to 3000 ms. The timed form can throw InterruptedException, which the
            // catch below logs.
            if (LorvevelSdkManager.lock.tryLock() || LorvevelSdkManager.lock.tryLock(3000, TimeUnit.MILLISECONDS)) {
                final FlowRequest mRunningFlow = LorvevelSdkManager.runningFlow;
                if (mRunningFlow != null) {
                    dispatchResult(mRunningFlow, status, data);
                }
            }

        } catch (Exception e) {
            logger2.e(e);
        } finally {
            if (LorvevelSdkManager.lock.isHeldByCurrentThread()) {
                LorvevelSdkManager.lock.unlock();
            }
        }

        // Sits outside the lock and the try, so it runs even after a failed lock attempt or an
        // exception.
        LorvevelSdkManager.getInstance().runNextFlow();
    }

    /**
     * Answers from the fields OnRespSuccess stored after the last find-me write, without any
     * device traffic. updateResult is called from within executeFlow, so runNextFlow is reached
     * before this method returns.
     */
    public void doGetFindMyBuds(FlowRequest flowObj) {
        logger2.d(tag, "function = doGetFindMyBuds-begin");

        LorvevelMyBudsInfo info = new LorvevelMyBudsInfo();
        info.setTargetDeviceChannel(deviceChannel);
        info.setBehavior(behavior);

        LorvevelBaseMsg baseMsg = new LorvevelMyBudsMsg(info);
        baseMsg.setMsgContent(info);

        updateResult(LorvevelStatusCode.STATUS_SUCCESS, baseMsg);

        logger2.d(tag, "function = doGetFindMyBuds-end");
    }

    public void doGetSdkVersion() {
        logger2.d(tag,"function = doGetSdkVersion-begin");
        mmiManager.queueGetSdkInfo();
        logger2.d(tag,"function = doGetSdkVersion-end");
    }

    /**
     * Sends one battery query per present earbud. onBytePair sends the result only on the reply of
     * the counted role: the agent when alone, the partner otherwise. With a partner, the agent's
     * level is stored first and reported together with the partner's.
     */
    public void doGetBatteryInfo(FlowRequest flowObj) {
        logger2.d(tag,"function = doGetBatteryInfo-begin");
        mmiManager.queueGetBattery(DeviceRole2.AGENT.getId());
        if (partnerExists) {
            mmiManager.queueGetBattery(DeviceRole2.PARTNER.getId());
        }
        logger2.d(tag,"function = doGetBatteryInfo-end");
    }

    /**
     * Sealing needs both earbuds and an earbuds-type device. The partner check runs first, so a
     * lone headset is told to check both earbuds rather than that headsets are unsupported. The
     * reply arrives in onCustomPacket.
     */
    public void doGetSealingStatus(FlowRequest flowObj) {
        logger2.d(tag,"function = doGetSealingStatus-begin");
        if (!partnerExists) {
            logger2.d(tag,"error = doGetSealingStatus: " + "Please check both of earbuds exist.");
            sendCancel(flowObj, "Please check both of earbuds exist.");
            return;
        }
        if (LorvevelSdkManager.getInstance().getDeviceType() == DeviceType.HEADSET) {
            logger2.d(tag,"error = doGetSealingStatus: " + "Headset doesn't support getSealingStatus. Please use Earbuds instead.");
            sendCancel(flowObj,"Headset doesn't support getSealingStatus. Please use Earbuds instead.");
            return;
        }
        mmiManager.queueLeakageDetection(true);
        logger2.d(tag,"function = doGetSealingStatus-end");
    }

    /**
     * The OTA status is not read from the device; the result is the SDK manager's current
     * fotaStatus. A headset passes even without a partner, while earbuds without one are
     * cancelled.
     */
    public void doGetRunningOtaInfo(FlowRequest flowObj) {
        logger2.d(tag,"function = doGetRunningOTAInfo-begin");
        if (LorvevelSdkManager.getInstance().getDeviceType() == DeviceType.EARBUDS && !partnerExists) {
            sendCancel(flowObj, "Partner is not found.");
            logger2.d(tag,"error = doGetRunningOTAInfo: " + "Partner is not found.");
        } else {
            LorvevelOTAInfo otaInfo = new LorvevelOTAInfo();
            otaInfo.setFotaStatus(LorvevelSdkManager.getInstance().fotaStatus);
            LorvevelOTAInfoMsg baseMsg = new LorvevelOTAInfoMsg(otaInfo);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, baseMsg);
        }
        logger2.d(tag,"function = doGetRunningOTAInfo-end");
    }

    /**
     * The reply is expected in onIrOnOff, which builds the AUTO_PAUSE result.
     */
    public void doGetAutoPlayPauseStatus(FlowRequest flowObj) {
        logger2.d(tag,"function = doGetAutoPlayPauseStatus-begin");
        mmiManager.queueGetAutoPlayPause();
        logger2.d(tag,"function = doGetAutoPlayPauseStatus-end");
    }

    /**
     * Earbuds must have a partner. Otherwise the indexes of the present sides are queried, and
     * onThreeValues compares them and sends one result for the pair.
     */
    public void doGetMultiAiStatus(FlowRequest flowObj) {
        logger2.d(tag,"function = doGetMultiAiStatus-begin");
        if (LorvevelSdkManager.getInstance().getDeviceType() == DeviceType.EARBUDS && !partnerExists) {
            sendCancel(flowObj,"Partner is not found.");
            logger2.d(tag,"error = doGetMultiAiStatus: " + "Partner is not found.");
        } else {
            mmiManager.queueGetVaIndex(true, partnerExists);
        }
        logger2.d(tag,"function = doGetMultiAiStatus-end");
    }

    /**
     * The side check updates agentIsRight through onBoolean. The existence check's reply, in
     * onEnabled, is what finishes this flow.
     */
    public void doGetTwsConnectStatus(FlowRequest flowObj) {
        logger2.d(tag,"function = doGetTwsConnectStatus-begin");
        mmiManager.queueCheckAgentSide();
        mmiManager.queueCheckPartnerExisting();
        logger2.d(tag,"function = doGetTwsConnectStatus-end");
    }

    public void doSetAutoPlayPauseStatus(FlowRequest flowObj) {
        logger2.d(tag,"function = doSetAutoPlayPauseStatus-begin");
        // The cast unboxes the stored Boolean, so a request built without this key throws here.
        boolean enableOrNot = (Boolean) flowObj.getParams().get(autoPauseKey);
        mmiManager.queueSetAutoPlayPause(enableOrNot);
        logger2.d(tag,"function = doSetAutoPlayPauseStatus-end");
    }


    /**
     * The saved gesture list is emptied before the key-map read is queued. onListChanged then
     * answers from whatever GestureStore.savedGestures holds when the counted role's reply
     * arrives, rather than from an older copy.
     */
    public void doGetGestureStatus(FlowRequest flowObj) {
        logger2.d(tag,"function = doGetGestureStatus-begin");
        GestureStore.savedGestures.clear();
        logger2.d(tag,"variable = mIsPartnerExisting: " + partnerExists);
        mmiManager.queueGetKeyMap(true, partnerExists);
        logger2.d(tag,"function = doGetGestureStatus-end");
    }

    /**
     * Translates the public channel and behavior codes, each 0 to 3, into the three bytes
     * queueFindMe takes. Any other channel leaves the target at 0x00, and any other behavior
     * leaves both pattern and behavior at 0x00. OnRespSuccess sends the result when the find-me
     * stage succeeds and also caches the original codes.
     */
    public void doSetFindMyBuds(FlowRequest flowObj) {
        logger2.d(tag,"function = doSetFindMyBuds-begin");
        int targetChannel = (Integer) flowObj.getParams().get(deviceChannelKey);
        int behaviorF = (Integer) flowObj.getParams().get(behaviorKey);

        // Channel codes 0 and 3 share the same target byte; codes 1 and 2 map to 0x01 and 0x00.
        byte target = 0x00;
        switch (targetChannel) {
            case 0:
                target = 0x02;
                break;
            case 1:
                target = 0x01;
                break;
            case 2:
                target = 0x00;
                break;
            case 3:
                target = 0x02;
                break;
        }

        // The behavior code splits into two bits: the higher becomes pattern and the lower becomes
        // behavior. Code 2 gives pattern 1 and behavior 0; code 3 gives 1 and 1.
        byte pattern = 0x00;
        // This local shadows the behavior field, which is left unchanged here.
        byte behavior = 0x00;
        switch (behaviorF) {
            case 0:
                pattern = 0x00;
                behavior = 0x00;
                break;
            case 1:
                pattern = 0x00;
                behavior = 0x01;
                break;
            case 2:
                pattern = 0x01;
                behavior = 0x00;
                break;
            case 3:
                pattern = 0x01;
                behavior = 0x01;
                break;
        }
        mmiManager.queueFindMe(pattern, behavior, target);
        logger2.d(tag,"function = doSetFindMyBuds-end");
    }

    /**
     * Log helper only. A null or empty list gives the text null; ids 3 and 4 with actions 5 and 1
     * give <GestureID,ActionID> <3,5> <4,1> with a trailing space.
     */
    String gestureListToString(List<GestureInfo> inGestureInfo) {
        String result;
        if (inGestureInfo == null || inGestureInfo.size() == 0) {
            result = "null";
        } else {
            result = "<GestureID,ActionID> ";
            for (GestureInfo gestureInfo : inGestureInfo) {
                result = result + "<"
                        + gestureInfo.getGestureId() + ","
                        + gestureInfo.getActionId() + "> ";
            }
        }
        return result;
    }

    /**
     * Checks whether every gesture belongs to the agent's side, which is all that can be set
     * while the partner is absent: even gesture ids when the agent is right, odd ids when it is left.
     */
    boolean isGestureListValid(List<GestureInfo> inGestureInfo) {
        // An empty list passes on either side.
        if (agentIsRight) {
            for (int i = 0; i < inGestureInfo.size(); i++) {
                if (inGestureInfo.get(i).getGestureId() % 2 == 0x01) {
                    return false;
                }
            }
            return true;
        }

        for (int i = 0; i < inGestureInfo.size(); i++) {
            if (inGestureInfo.get(i).getGestureId() % 2 == 0x00) {
                return false;
            }
        }
        return true;
    }

    /**
     * Both converters build new element objects carrying only the gesture and action ids, so the
     * result shares no element with the input.
     */
    List<GestureInfo> toGestureInfos(List<LorvevelGestureSettings> list) {
        List<GestureInfo> gestureInfos = new ArrayList<GestureInfo>();
        for (int i = 0; i < list.size(); i++) {
            GestureInfo gestureInfo = new GestureInfo(list.get(i).getGestureId(), list.get(i).getActionId());
            gestureInfos.add(gestureInfo);
        }
        return gestureInfos;
    }

    List<LorvevelGestureSettings> toGestureSettings(List<GestureInfo> list) {
        List<LorvevelGestureSettings> gestures = new ArrayList<LorvevelGestureSettings>();
        for (int i = 0; i < list.size(); i++) {
            LorvevelGestureSettings gestureSettings = new LorvevelGestureSettings(list.get(i).getGestureId(), list.get(i).getActionId());
            gestures.add(gestureSettings);
        }
        return gestures;
    }

    /**
     * Validates a partial gesture map and completes it from the saved one before writing. The
     * request becomes GestureStore.pendingGestures, and savedGestures is replaced by it only when
     * onFlagEvent reports success. A cancel or failure therefore leaves the saved map as it was.
     */
    protected void doSetGestureStatus(FlowRequest flowObj) {
        logger2.d(tag,"function = doSetGestureStatus-begin");
        List<LorvevelGestureSettings> newList = (List<LorvevelGestureSettings>)
                flowObj.getParams().get(gestureListKey);
        logger2.d(tag,"variable = From API: gesture info: " + gestureListToString(toGestureInfos(newList)));
        logger2.d(tag,"variable = Got Before: gesture info: " + gestureListToString(GestureStore.savedGestures));
        String errorStr = null;
        // pendingGestures is replaced before validation, so after a cancel it still holds the
        // rejected request until the next set or reset rewrites it.
        GestureStore.pendingGestures = toGestureInfos(newList);
        // Without a partner, only the agent's side may be touched; see isGestureListValid.
        if (!partnerExists && !isGestureListValid(GestureStore.pendingGestures)) {
            logger2.d(tag,"error = SetGestureStatus: " + "SetGestureInfo to partner; but partner does not exist.");
            sendCancel(flowObj,"SetGestureInfo to partner; but partner does not exist.");
            return;
        }
        // The first DLONG gesture or share-mode action found cancels the whole request, and
        // nothing is queued.
        for (int i = 0; i < GestureStore.pendingGestures.size(); i++) {
            errorStr = "";
            if (GestureStore.pendingGestures.get(i).getGestureId() == LorvevelGestureSettings.DLONG_LEFT
                    || GestureStore.pendingGestures.get(i).getGestureId() == LorvevelGestureSettings.DLONG_RIGHT) {
                errorStr = "AB155x doesn't support gesture (DLONG)";
            } else if (GestureStore.pendingGestures.get(i).getActionId() == LorvevelGestureSettings.SHARE_MODE_SWITCH
                    || GestureStore.pendingGestures.get(i).getActionId() == LorvevelGestureSettings.SHARE_MODE_FOLLOWER_SWITCH) {
                errorStr = "AB155x doesn't support gesture action (SHARE_MODE_SWITCH/SHARE_MODE_FOLLOWER_SWITCH)";
            }
            if (errorStr != "") {
                logger2.d(tag,"error = SetGestureStatus: " + errorStr);
                sendCancel(flowObj,errorStr);
                return;
            }
        }

        // Merge step: each saved gesture whose id is not in the request is appended to pending, so
        // the device gets a complete map. With saved ids 1, 2 and 3 and a request for id 2 only,
        // pending becomes the new id 2 followed by the saved ids 1 and 3.
        boolean isNewGesture;
        for (int j = 0; j < GestureStore.savedGestures.size(); j++) {
            isNewGesture = true;
            for (int k = 0; k < newList.size(); k++) {
                if (newList.get(k).getGestureId() == GestureStore.savedGestures.get(j).getGestureId()) {
                    isNewGesture = false;
                    break;
                }
            }
            if (isNewGesture) {
                GestureStore.pendingGestures.add(GestureStore.savedGestures.get(j));
            }
        }

        logger2.d(tag,"state = To set after Combined: gesture info: " + gestureListToString(GestureStore.pendingGestures));
        logger2.d(tag,"variable = mIsPartnerExisting: " + partnerExists);
        // The list to write is not passed here. On success, onFlagEvent adopts
        // GestureStore.pendingGestures as the saved map.
        mmiManager.queueSetKeyMap(true, partnerExists);
        logger2.d(tag,"function = doSetGestureStatus-end");
    }

    /**
     * Builds a new pending map and writes it the same way doSetGestureStatus does. ALL empties the
     * pending list; RIGHT_ALL or LEFT_ALL drops that side's gestures from the saved map and keeps
     * the rest.
     */
    public void doResetGestureStatus(FlowRequest flowObj) {
        logger2.d(tag,"function = doResetGestureStatus-begin");
        int resetGestureId = (Integer) flowObj.getParams().get(resetGestureKey);
        if (resetGestureId == LorvevelGestureSettings.ALL) {
            GestureStore.pendingGestures.clear();
        } else {
            logger2.d(tag,"variable = mIsAgentRight: " + agentIsRight);
            // Without a partner, a reset of the partner's side is cancelled: LEFT_ALL when the
            // agent is right, RIGHT_ALL when it is left.
            if ((!partnerExists && agentIsRight && resetGestureId == LorvevelGestureSettings.LEFT_ALL)
                    || (!partnerExists && !agentIsRight && resetGestureId == LorvevelGestureSettings.RIGHT_ALL)) {
                logger2.d(tag,"error = flowObj: " + "ResetGestureInfo to partner; but partner does not exist.");
                sendCancel(flowObj, "ResetGestureInfo to partner; but partner does not exist.");
                return;
            }
            // RIGHT_ALL removes even ids (resetSide 0); LEFT_ALL, and any other id that is not
            // ALL, removes odd ids.
            byte resetSide = 0x00;
            if (resetGestureId == LorvevelGestureSettings.RIGHT_ALL) {
                resetSide = 0x00;
            } else {
                resetSide = 0x01;
            }
            logger2.d(tag,"variable = Reset gesture ID: " + resetGestureId);
            logger2.d(tag,"variable = Got Before: gesture info: " + gestureListToString(GestureStore.savedGestures));

            // With saved ids 1, 2, 3 and 4, RIGHT_ALL keeps 1 and 3 and LEFT_ALL keeps 2 and 4.
            List<GestureInfo> gestureInfos = new ArrayList<GestureInfo>();
            for (int i = 0; i < GestureStore.savedGestures.size(); i++) {
                if (GestureStore.savedGestures.get(i).getGestureId() % 2 != resetSide) {
                    gestureInfos.add(GestureStore.savedGestures.get(i));
                }
            }

            GestureStore.pendingGestures = gestureInfos;
        }

        logger2.d(tag,"variable = To set after Combined: gesture info: " + gestureListToString(GestureStore.pendingGestures));
        logger2.d(tag,"variable = mIsPartnerExisting: " + partnerExists);
        mmiManager.queueSetKeyMap(true, partnerExists);
        logger2.d(tag,"function = doResetGestureStatus-end");
    }

    /**
     * Earbuds need their partner. Otherwise the name goes out with the partner flag, and
     * OnRespSuccess finishes the flow on the stage matching that flag: the classic name flow when
     * alone, its relay variant with a partner.
     */
    public void doSetDeviceName(FlowRequest flowObj) {
        logger2.d(tag,"function = setDeviceName-begin");
        if (LorvevelSdkManager.getInstance().getDeviceType() == DeviceType.EARBUDS && !partnerExists) {
            sendCancel(flowObj,"Partner is not found.");
            logger2.d(tag,"error = setDeviceName: " + "Partner is not found.");
        } else {
            String deviceName = (String) flowObj.getParams().get(deviceNameKey);
            mmiManager.queueSetDeviceName(deviceName, partnerExists);
        }
        logger2.d(tag,"function = setDeviceName-end");
    }

    /**
     * Applies an ANC change in up to three steps. It either turns ANC off, or turns it on with the
     * chosen filter and mode and sets the gain. When write2flash is set, it also reads the NV
     * content first so that content can be rewritten. With a filter, the flow is finished by
     * onShortValue when nothing is saved, or by the NV write's success in OnRespSuccess when it
     * is.
     */
    public void doSetAncSettings(FlowRequest flowObj) {
        logger2.d(tag, "function = doSetAncSettings-begin");
        // The casts expect exactly the boxed types setAncSetting stored: Integer, Double, Boolean
        // and Integer.
        int filterOption = (int) flowObj.getParams().get(ancPassthruFilterKey);
        double val = (double) flowObj.getParams().get(ancPassthruGainKey);
        boolean write2flash = (boolean) flowObj.getParams().get(ancSaveOrNotKey);
        int ancMode = (int) flowObj.getParams().get(ancFilterModeKey);

        // Stored before anything is queued, because onShortValue and onData branch on it when the
        // replies come back.
        ancSettings.setSaveOrNot(write2flash);
        ancSettings.setAncMode(ancMode);

        // Updates ancSettings with the filter and gains and returns the device filter byte, 0x00
        // for off.
        int choiceFilter = applyAncFilter(filterOption, val);

        // The off path ends here: no gain is sent and nothing is saved, even with write2flash set.
        // onRoleChanged reports this case.
        if (choiceFilter == 0x00) {
            mmiManager.queueAncOff();
            return;
        }

        // The current NV content is read first so that buildAncData can keep the other bits of the
        // first byte; onData queues the save once the read has answered.
        if (write2flash) {
            readAncNv();
        }

        mmiManager.queueAncOn((byte) choiceFilter, (byte) ancMode);
        // The gain is sent in hundredths and truncated by the cast, so 1.25 becomes 125.
        mmiManager.queueSetPassThruGain((short) (val * 100));

        logger2.d(tag, "function = doSetAncSettings-end");
    }

    /**
     * The device reply arrives in onFlagChanged, which reports 2 for game mode on and 1 for off,
     * the same codes accepted here.
     */
    public void doSetSmartSwitchStatus(FlowRequest flowObj) {
        logger2.d(tag,"function = doSetSmartSwitchStatus-begin");
        int switchStatus = (int) flowObj.getParams().get(smartSwitchStatusKey);
        // Only 1 and 2 queue a command. Any other value is cancelled.
        if (switchStatus == 0x01) {
            mmiManager.queueSetGameMode(false);
        } else if (switchStatus == 0x02) {
            mmiManager.queueSetGameMode(true);
        } else {
            sendCancel(flowObj, "Invalid status: " + switchStatus);
        }
        logger2.d(tag,"function = doSetSmartSwitchStatus-end");
    }

    /**
     * Maps the device filter byte stored in ancSettings (0 for off, 1 to 4 for ANC, 5 to 7 for
     * pass-through) to the ordinal of the matching UI filter.
     */
    protected int getFilterOrdinal() {
        LorvevelAncSettings.UI_ANC_FILTER uiAncFilter = LorvevelAncSettings.UI_ANC_FILTER.OFF;
        switch (ancSettings.getAncPassthruFilter()) {
            case 0x00:
                uiAncFilter = LorvevelAncSettings.UI_ANC_FILTER.OFF;
                break;
            case 0x01:
                uiAncFilter = LorvevelAncSettings.UI_ANC_FILTER.ANC1;
                break;
            case 0x02:
                uiAncFilter = LorvevelAncSettings.UI_ANC_FILTER.ANC2;
                break;
            case 0x03:
                uiAncFilter = LorvevelAncSettings.UI_ANC_FILTER.ANC3;
                break;
            case 0x04:
                uiAncFilter = LorvevelAncSettings.UI_ANC_FILTER.ANC4;
                break;
            case 0x05:
                uiAncFilter = LorvevelAncSettings.UI_ANC_FILTER.PassThrough1;
                break;
            case 0x06:
                uiAncFilter = LorvevelAncSettings.UI_ANC_FILTER.PassThrough2;
                break;
            case 0x07:
                uiAncFilter = LorvevelAncSettings.UI_ANC_FILTER.PassThrough3;
                break;
            // Bytes outside 0 to 7 return 0 without going through the enum.
            default:
                return 0;
        }

        return uiAncFilter.ordinal();
    }

    /**
     * The inverse of getFilterOrdinal: filterOption is a UI_ANC_FILTER ordinal, and
     * values()[filterOption] throws for anything out of range. Only the gain of the chosen family
     * is replaced by val; the other family's gain keeps its cached value. With ANC2 and 1.5, the
     * ANC gain becomes 1.5, the pass-through gain stays and 0x02 is returned. OFF changes neither
     * gain.
     */
    protected int applyAncFilter(int filterOption, double val) {
        int choiceFilter = 0x00;
        double ancGain = ancSettings.getAncGain();
        double ptGain = ancSettings.getPassthruGain();

        switch (LorvevelAncSettings.UI_ANC_FILTER.values()[filterOption]) {
            case OFF:
                choiceFilter = 0x00;
                break;
            case ANC1:
                choiceFilter = 0x01;
                ancGain = val;
                break;
            case ANC2:
                choiceFilter = 0x02;
                ancGain = val;
                break;
            case ANC3:
                choiceFilter = 0x03;
                ancGain = val;
                break;
            case ANC4:
                choiceFilter = 0x04;
                ancGain = val;
                break;
            case PassThrough1:
                choiceFilter = 0x05;
                ptGain = val;
                break;
            case PassThrough2:
                choiceFilter = 0x06;
                ptGain = val;
                break;
            case PassThrough3:
                choiceFilter = 0x07;
                ptGain = val;
                break;
        }

        // Both the device-side fields and the UI-side filter and gain are written, so later reads
        // of ancSettings reflect the request.
        ancSettings.setAncGain(ancGain);
        ancSettings.setPassthruGain(ptGain);
        ancSettings.setAncPassthruFilter(choiceFilter);
        ancSettings.setGain(val);
        ancSettings.setFilter(filterOption);

        return choiceFilter;
    }

    /**
     * The reply carries the raw NV bytes to onData.
     */
    protected void readAncNv() {
        logger2.d(tag, "function = readAncNV");
        mmiManager.queueReadAncNv();
    }

    /**
     * Writes the six bytes from buildAncData through the custom-command stages, passing the
     * partner flag and the key number as given.
     */
    protected void saveAncSettingToNv() {
        logger2.d(tag, "function = saveAncSettingToNv");
        byte[] nvData = buildAncData();
        mmiManager.queueCustomCommandStages(nvData, partnerExists, 0xE18C);
    }

    /**
     * Lays out six bytes. Byte 0 is byte 0 of the NV content read earlier, with its lowest bit set
     * when a filter is on and cleared when off. Byte 1 is the filter byte, bytes 2 and 3 hold the
     * ANC gain and bytes 4 and 5 the pass-through gain, each gain times 100 as a short split by
     * HexUtil.shortToBytesLE. With old byte 0x10, filter 5, ANC gain 1.0 and pass-through 0.5,
     * bytes 0 and 1 are 0x11 and 0x05 and the gains are 100 and 50. ancData must already hold the
     * NV read stored by onData.
     */
    protected byte[] buildAncData() {
        int filter = ancSettings.getAncPassthruFilter();
        byte[] f_data = new byte[6];
        double ancGain = ancSettings.getAncGain();
        double ptGain = ancSettings.getPassthruGain();
        byte[] ancData = ancSettings.getAncData();

        int index = 0;
        if (filter != 0x00) {
            f_data[index++] = (byte) (ancData[0] | 0x01);
        } else {
            f_data[index++] = (byte) (ancData[0] & 0xFE);
        }

        f_data[index++] = (byte) (filter);

        byte[] ancGainValue = HexUtil.shortToBytesLE((short) (ancGain * 100));
        f_data[index++] = ancGainValue[0];
        f_data[index++] = ancGainValue[1];

        byte[] ptGainValue = HexUtil.shortToBytesLE((short) (ptGain * 100));
        f_data[index++] = ptGainValue[0];
        f_data[index++] = ptGainValue[1];

        return f_data;
    }

    /**
     * The reply arrives in onState, which reports the reply byte plus 1.
     */
    public void doGetSmartSwitchStatus(FlowRequest flowObj) {
        logger2.d(tag,"function = doGetSmartSwitchStatus-begin");
        mmiManager.queueGetGameModeState();
        logger2.d(tag,"function = doGetSmartSwitchStatus-end");
    }

    public void doGetTouchStatus(FlowRequest flowObj) {
        logger2.e(tag,"error = Not Support");
    }

    public void doSetTouchStatus(FlowRequest flowObj) {
        logger2.e(tag,"error = Not Support");
    }

    /**
     * The requested index is stored before the partner check so onFlagEvent can report it.
     * partnerAiPending is cleared so that a partner acknowledgement from an earlier request cannot
     * finish this one.
     */
    public void doSetMultiAiStatus(FlowRequest flowObj) {
        logger2.d(tag,"function = doSetMultiAiStatus-begin");
        aiIndex = (int) flowObj.getParams().get(multiAiKey);
        logger2.d(tag,"variable = Ai index: " + aiIndex);
        if (LorvevelSdkManager.getInstance().getDeviceType() == DeviceType.EARBUDS && !partnerExists) {
            sendCancel(flowObj,"Partner is not found.");
            logger2.d(tag,"error = doSetMultiAiStatus: " + "Partner is not found.");
        } else {
            partnerAiPending = false;
            mmiManager.queueSetVaIndex((byte) aiIndex, partnerExists);
        }
        logger2.d(tag,"function = doSetMultiAiStatus-end");
    }

    /**
     * The raw command and the expected response type go straight to the stage manager;
     * onCustomResp returns the response bytes unchanged.
     */
    public void doSendCustomCmd(FlowRequest flowObj) {
        byte[] cmdData = (byte[]) flowObj.getParams().get(sendCustomCmdKey);
        // The value stored by sendCustomCommand must be a Byte for this cast to succeed.
        byte respType = (byte) flowObj.getParams().get(respCustomTypeKey);
        mmiManager.sendCustomCommand(cmdData, respType);
    }

    /**
     * The list may hold only the gestures to change; doSetGestureStatus fills in the rest from the
     * saved map.
     */
    @Override
    public void setGestureStatus(List<LorvevelGestureSettings> gestures, LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put(gestureListKey, gestures);
        FlowRequest flowObj = new FlowRequest(LorvevelSdkManager.FlowType.SET_GESTURE_STATUS, LorvevelMessageID.GESTURE_STATUS,
                params, listener);

        LorvevelSdkManager.getInstance().addFlow(flowObj);
    }

    /**
     * gestureId is ALL, RIGHT_ALL or LEFT_ALL, as doResetGestureStatus interprets them.
     */
    @Override
    public void resetGestureStatus(int gestureId, LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put(resetGestureKey, gestureId);
        FlowRequest flowObj = new FlowRequest(LorvevelSdkManager.FlowType.RESET_GESTURE_STATUS,
                LorvevelMessageID.GESTURE_STATUS, params, listener);

        LorvevelSdkManager.getInstance().addFlow(flowObj);
    }

    /**
     * gestureId selects what onListChanged returns: ALL, one side through RIGHT_ALL or LEFT_ALL,
     * or a single gesture id.
     */
    @Override
    public void getGestureStatus(int gestureId, LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put(gestureKey, gestureId);

        FlowRequest flowObj = new FlowRequest(LorvevelSdkManager.FlowType.GET_GESTURE_STATUS,
                LorvevelMessageID.GESTURE_STATUS, params, listener);
        LorvevelSdkManager.getInstance().addFlow(flowObj);
    }

    @Override
    public void getFindMyBuds(LorvevelDeviceListener listener) {
        FlowRequest flowObj = new FlowRequest(LorvevelSdkManager.FlowType.GET_FIND_MY_BUDS,
                LorvevelMessageID.FIND_ME_STATUS, listener);
        LorvevelSdkManager.getInstance().addFlow(flowObj);
    }

    @Override
    public void setSmartSwitchStatus(int status, LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put(smartSwitchStatusKey, status);
        FlowRequest flowObj = new FlowRequest(LorvevelSdkManager.FlowType.SET_SMART_SWITCH_STATUS,
                LorvevelMessageID.SMART_SWITCH_STATUS, params, listener);
        LorvevelSdkManager.getInstance().addFlow(flowObj);
    }

    /**
     * Unsupported calls like this one answer at once on the caller's thread without queueing a
     * flow, so the listener must not be null.
     */
    @Override
    public void getLinkHistory(LorvevelDeviceListener listener) {
        logger2.e(tag,"error = Not Support");
        listener.onRead(LorvevelStatusCode.NOT_SUPPORTED, null);
    }

    @Override
    public void getRunningOTAInfo(LorvevelDeviceListener listener) {
        FlowRequest flowObj = new FlowRequest(LorvevelSdkManager.FlowType.GET_RUNNING_OTA_INFO,
                LorvevelMessageID.FOTA_STATUS, listener);
        LorvevelSdkManager.getInstance().addFlow(flowObj);
    }

    @Override
    public void getMultiAIStatus(LorvevelDeviceListener listener) {
        logger2.d(tag, "function = getMultiAIStatus-begin");
        FlowRequest flowObj = new FlowRequest(LorvevelSdkManager.FlowType.GET_MULTI_AI_STATUS, LorvevelMessageID.MULTI_AI_STATUS,
                listener);

        LorvevelSdkManager.getInstance().addFlow(flowObj);
        logger2.d(tag, "function = getMultiAIStatus-end");
    }

    @Override
    public void setMultiAIStatus(int aiindex, LorvevelDeviceListener listener) {
        logger2.d(tag, "function = setMultiAIStatus-begin");
        HashMap<String, Object> params = new HashMap<>();
        params.put(multiAiKey, aiindex);

        FlowRequest flowObj = new FlowRequest(LorvevelSdkManager.FlowType.SET_MULTI_AI_STATUS, LorvevelMessageID.MULTI_AI_STATUS,
                params, listener);

        LorvevelSdkManager.getInstance().addFlow(flowObj);
        logger2.d(tag, "function = setMultiAIStatus-end");
    }

    @Override
    public void getSealingStatus(LorvevelDeviceListener listener) {
        FlowRequest flowObj = new FlowRequest(LorvevelSdkManager.FlowType.GET_SEALING_STATUS,
                LorvevelMessageID.SEALING_STATUS, listener);
        LorvevelSdkManager.getInstance().addFlow(flowObj);
    }

    @Override
    public void getAutoPlayPauseStatus(LorvevelDeviceListener listener) {
        logger2.d(tag, "function = getAutoPlayPauseStatus");
        FlowRequest flowObj = new FlowRequest(LorvevelSdkManager.FlowType.GET_AUTO_PLAY_PAUSE_STATUS,
                LorvevelMessageID.AUTO_PAUSE, listener);
        LorvevelSdkManager.getInstance().addFlow(flowObj);
    }

    @Override
    public void setAutoPlayPauseStatus(boolean enableOrNot, LorvevelDeviceListener listener) {
        logger2.d(tag, "function = setAutoPlayPauseStatus: enableOrNot:" + enableOrNot);
        HashMap<String, Object> params = new HashMap<>();
        params.put(autoPauseKey, enableOrNot);
        FlowRequest flowObj = new FlowRequest(LorvevelSdkManager.FlowType.SET_AUTO_PLAY_PAUSE_STATUS,
                LorvevelMessageID.AUTO_PAUSE, params, listener);
        LorvevelSdkManager.getInstance().addFlow(flowObj);
    }

    @Override
    public void getSmartSwitchStatus(LorvevelDeviceListener listener) {
        FlowRequest flowObj = new FlowRequest(LorvevelSdkManager.FlowType.GET_SMART_SWITCH_STATUS,
                LorvevelMessageID.SMART_SWITCH_STATUS, listener);
        LorvevelSdkManager.getInstance().addFlow(flowObj);
    }

    @Override
    public void getSidetoneState(LorvevelDeviceListener listener) {
        logger2.e(tag,"error = Not Support");
        listener.onRead(LorvevelStatusCode.NOT_SUPPORTED, null);
    }

    /**
     * Unsupported calls that only log never call the listener.
     */
    @Override
    public void setSidetoneState(LorvevelSidetoneInfo sidetoneInfo, LorvevelDeviceListener listener) {
        logger2.e(tag,"error = Not Support");
    }

    @Override
    public void restoreAncUserTriggerCoef(LorvevelDeviceListener listener) {
        logger2.e(tag,"Not Support");
    }

    @Override
    public void updateAncUserTriggerCoef(LorvevelAncUserTriggerSettings userTriggerSettings, LorvevelDeviceListener listener) {
        logger2.e(tag,"Not Support");
    }

    @Override
    public void startAncUserTrigger(LorvevelAncUserTriggerSettings userTriggerSettings, LorvevelDeviceListener listener) {
        logger2.e(tag,"Not Support");
    }

    @Override
    public void stopAncUserTrigger(LorvevelDeviceListener listener) {
        logger2.e(tag,"Not Support");
    }

    @Override
    public void getAutoPowerOffStatus(LorvevelDeviceListener listener) {
        logger2.e(tag,"error = Not Support");
        listener.onRead(LorvevelStatusCode.NOT_SUPPORTED, null);
    }

    @Override
    public void getBatteryInfo(LorvevelDeviceListener listener) {
        FlowRequest flowObj = new FlowRequest(LorvevelSdkManager.FlowType.GET_BATTERY_INFO,
                LorvevelMessageID.BATTERY_STATUS, listener);
        LorvevelSdkManager.getInstance().addFlow(flowObj);
    }

    @Override
    public void getTouchStatus(LorvevelDeviceListener listener) {
        logger2.e(tag,"error = Not Support");
        listener.onRead(LorvevelStatusCode.NOT_SUPPORTED, null);
    }

    @Override
    public void setTouchStatus(int gesture, LorvevelDeviceListener listener) {
        logger2.e(tag,"error = Not Support");
        listener.onChanged(LorvevelStatusCode.NOT_SUPPORTED, null);
    }

    @Override
    public void setDeviceName(String newDeviceName, LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put(deviceNameKey, newDeviceName);
        FlowRequest flowObj = new FlowRequest(LorvevelSdkManager.FlowType.SET_DEVICE_NAME,
                LorvevelMessageID.DEVICE_NAME, params, listener);
        LorvevelSdkManager.getInstance().addFlow(flowObj);
    }

    @Override
    public void sendCustomCommand(LorvevelCmdSettings cmdSettings, LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put(sendCustomCmdKey, cmdSettings.getCommand());
        params.put(respCustomTypeKey, cmdSettings.getRespType());
        FlowRequest flowObj = new FlowRequest(LorvevelSdkManager.FlowType.SEND_CUSTOM_CMD,
                LorvevelMessageID.SEND_CUSTOM_CMD, params, listener);
        LorvevelSdkManager.getInstance().addFlow(flowObj);
    }

    @Override
    public void setDeviceLink(byte[] byteArray, int size, LorvevelDeviceListener listener) {
        logger2.e(tag,"error = Not Support");
    }

    @Override
    public void setShareMode(byte deviceChannel, LorvevelDeviceListener listener) {
        logger2.e(tag,"error = Not Support");
        listener.onChanged(LorvevelStatusCode.NOT_SUPPORTED, null);
    }

    @Override
    public void getShareModeState(LorvevelDeviceListener listener) {
        logger2.e(tag,"error = Not Support");
        listener.onRead(LorvevelStatusCode.NOT_SUPPORTED, null);
    }

    /**
     * channel_mask and behavior are the 0-to-3 codes translated in doSetFindMyBuds.
     */
    @Override
    public void setFindMyBuds(int channel_mask, int behavior, LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put(deviceChannelKey, channel_mask);
        params.put(behaviorKey, behavior);

        FlowRequest flowObj = new FlowRequest(LorvevelSdkManager.FlowType.SET_FIND_MY_BUDS,
                LorvevelMessageID.FIND_ME_STATUS, params, listener);
        LorvevelSdkManager.getInstance().addFlow(flowObj);
    }

    /**
     * Also queued by onProgress, with a null listener, when the device reports a TWS change.
     */
    @Override
    public void getTwsConnectStatus(LorvevelDeviceListener listener) {
        FlowRequest flowObj = new FlowRequest(LorvevelSdkManager.FlowType.GET_TWS_CONNECT_STATUS,
                LorvevelMessageID.TWS_STATUS, listener);
        LorvevelSdkManager.getInstance().addFlow(flowObj);
    }

    @Override
    public void setAutoPowerOffStatus(int interval, LorvevelDeviceListener listener) {
        logger2.e(tag,"error = Not Support");
        listener.onChanged(LorvevelStatusCode.NOT_SUPPORTED, null);
    }

    @Override
    public void getPairingModeState(LorvevelDeviceListener listener) {
        logger2.e(tag,"error = Not Support");
    }

    @Override
    public void setPairingModeState(int pairingMode, LorvevelDeviceListener listener) {
        logger2.e(tag,"error = Not Support");
    }

    @Override
    public void getEarCanalCompensationStatus(LorvevelDeviceListener listener) {
        logger2.e(tag,"Not Support");
    }

    @Override
    public void getEnvironmentDetectionStatus(LorvevelDeviceListener listener) {
        logger2.e(tag,"error = Not Support");
    }

    @Override
    public void getEnvironmentDetectionInfo(LorvevelDeviceListener listener) {
        logger2.e(tag,"error = Not Support");
    }

    @Override
    public void getAdvancedPassthroughStatus(LorvevelDeviceListener listener) {
        logger2.e(tag,"error = Not Support");
        listener.onRead(LorvevelStatusCode.NOT_SUPPORTED, null);
    }

    @Override
    public void setEarCanalCompensationStatus(LorvevelEarCanalCompensationInfo earCanalCompInfo, LorvevelDeviceListener listener) {
        logger2.e(tag,"Not Support");
    }

    @Override
    public void setEnvironmentDetectionStatus(int environmentDetection, LorvevelDeviceListener listener) {
        logger2.e(tag,"error = Not Support");
    }

    @Override
    public void setAdvancedPassthroughStatus(int status, LorvevelDeviceListener listener) {
        logger2.e(tag,"error = Not Support");
        listener.onChanged(LorvevelStatusCode.NOT_SUPPORTED, null);
    }

    @Override
    public void getSealingStatusWithMusic(String songsFile, LorvevelDeviceListener listener) {
        logger2.e(tag,"error = Not Support");
    }

    /***********************************************************************************************
     *
     * Callbacks from the MMI stage manager.
     *
     **********************************************************************************************/
    @Override
    public void onBoolean(boolean inValue) {
        // Reply to queueCheckAgentSide. The side is stored and mirrored to the SDK manager even
        // when no flow is running; only the audio channels of both device objects wait for a
        // running flow. No result is sent from here.
        logger2.d(tag,"function = notifyAgentIsRight: " + inValue);
        agentIsRight = inValue;
        LorvevelSdkManager.getInstance().agentIsRight = agentIsRight;

        if (LorvevelSdkManager.runningFlow == null) {
            logger2.d(tag,"state = mRunningFlow is null");
            return;
        }

        if (inValue) {
            agentDevice.setChannel(AudioChannel.STEREO_RIGHT);
            partnerDevice.setChannel(AudioChannel.STEREO_LEFT);
        } else {
            agentDevice.setChannel(AudioChannel.STEREO_LEFT);
            partnerDevice.setChannel(AudioChannel.STEREO_RIGHT);
        }
    }

    @Override
    public void onToggle(byte inPage, boolean unused) {
        // Only logs when no flow is running; otherwise nothing happens.
        if (LorvevelSdkManager.runningFlow == null) {
            logger2.d(tag,"state = mRunningFlow is null");
            return;
        }
    }

    /**
     * Acknowledgement of the pass-through gain write. It finishes SET_ANC_SETTINGS only when
     * nothing is to be saved; with write2flash set, the flow waits for the NV write in
     * OnRespSuccess.
     */
    @Override
    public void onShortValue(short inValue) {
        logger2.d(tag,"function = notifySetAncPassThruGain");
        if (LorvevelSdkManager.runningFlow == null) {
            logger2.d(tag,"state = mRunningFlow is null");
            return;
        }

        if (!ancSettings.getSaveOrNot()) {
            LinkedList<LorvevelAncSettings> ancSettings2 = new LinkedList<LorvevelAncSettings>();
            ancSettings2.add(ancSettings);
            LorvevelAncStatusMsg msg = new LorvevelAncStatusMsg(ancSettings2);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }
    }

    @Override
    public void onStateFlag(byte inPage, boolean unused) {
        logger2.d(tag,"function = notifySetVaIndex");
        if (LorvevelSdkManager.runningFlow == null) {
            logger2.d(tag,"state = mRunningFlow is null");
            return;
        }
    }

    /**
     * Game-mode write acknowledgement: true is reported as 2 and false as 1.
     */
    @Override
    public void onFlagChanged(boolean inValue) {
        logger2.d(tag,"function = onGameModeStateChanged");
        if (LorvevelSdkManager.runningFlow == null) {
            logger2.d(tag,"state = mRunningFlow is null");
            return;
        }

        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.SMART_SWITCH_STATUS);
        msg.setMsgContent(inValue ? 0x02 : 0x01);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

    @Override
    public void onByteFlag(byte inStatus, boolean unused) {
        logger2.d(tag,"function = notifySetKeyMap");
        if (LorvevelSdkManager.runningFlow == null) {
            logger2.d(tag,"state = mRunningFlow is null");
            return;
        }
    }

    /**
     * Write acknowledgement for gesture and multi-AI flows; other flow types are ignored. For
     * gestures only the counted role matters (the agent when alone, the partner when paired), and
     * other replies are dropped. For multi-AI with a partner, the partner must acknowledge first:
     * its success sets partnerAiPending, and the agent's success then reports aiIndex. An agent
     * acknowledgement without that flag, or any failure, fails the flow.
     */
    @Override
    public void onFlagEvent(byte role, boolean inValue) {
        logger2.d(tag,"function = notifyReloadNv");
        FlowRequest mRunningFlow = LorvevelSdkManager.runningFlow;
        if (mRunningFlow == null) {
            logger2.d(tag,"state = mRunningFlow is null");
            return;
        }

        boolean roleOK = false;
        LorvevelBaseMsg msg = null;
        String errorStr = null;

        if (LorvevelSdkManager.runningFlow != null && (LorvevelSdkManager.runningFlow.getType() == LorvevelSdkManager.FlowType.SET_GESTURE_STATUS
                || LorvevelSdkManager.runningFlow.getType() == LorvevelSdkManager.FlowType.RESET_GESTURE_STATUS)) {
            logger2.d(tag, "function = notifyReloadNv: SetGestureInfo status: " + inValue + "; role: " + HexUtil.toHexByte(role));
            // With a partner present, an agent reply gives false and is skipped, while the partner
            // reply gives true.
            roleOK = (role == DeviceRole2.AGENT.getId()) ? !partnerExists : (role == DeviceRole2.PARTNER.getId());
            if (!roleOK) {
                return;
            }

            // On success the pending list becomes the saved list as the same object, and the
            // written map is reported.
            if (inValue) {
                GestureStore.savedGestures = GestureStore.pendingGestures;
                msg = new LorvevelGestureMsg(toGestureSettings(GestureStore.pendingGestures));
            } else {
                errorStr = "SetGestureInfo has wrong status =" + inValue;
                logger2.d(tag,"error = notifySetGestureInfo: " + errorStr);
                sendFail(LorvevelSdkManager.runningFlow, errorStr);
                return;
            }
        } else if (LorvevelSdkManager.runningFlow != null && LorvevelSdkManager.runningFlow.getType() == LorvevelSdkManager.FlowType.SET_MULTI_AI_STATUS) {
            if (role == DeviceRole2.PARTNER.getId() && inValue){
                partnerAiPending = true;
                return;
            }

            roleOK = (role == DeviceRole2.AGENT.getId() && inValue && (!partnerExists || partnerAiPending));
            if (roleOK) {
                msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.MULTI_AI_STATUS);
                msg.setMsgContent(aiIndex);
            } else {
                errorStr = "Set AI setting then reload Nv failed.";
                logger2.d(tag,"error = notifyReloadNv: " + errorStr);
                sendFail(LorvevelSdkManager.runningFlow, errorStr);
                return;
            }
        } else {
            return;
        }

        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

    /**
     * Game-mode read reply. The byte plus 1 is reported, so 0 becomes 1 and 1 becomes 2, the codes
     * doSetSmartSwitchStatus accepts.
     */
    @Override
    public void onState(byte status) {
        logger2.d(tag,"function = notifyGameModeState");
        if (LorvevelSdkManager.runningFlow == null) {
            logger2.d(tag,"state = mRunningFlow is null");
            return;
        }

        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.SMART_SWITCH_STATUS);
        msg.setMsgContent(status + 1);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

    @Override
    public void onByteEvent(byte status) {
        // The byte is kept even when no flow is running; nothing is reported.
        statusByte = status;
        if (LorvevelSdkManager.runningFlow == null) {
            logger2.d(tag,"state = mRunningFlow is null");
        }
    }

    /**
     * 0xFF is taken as a failed read and reported as STATUS_FAIL with no content. Any other value
     * is a success, 0 meaning off and anything else on. There is no running-flow check, and
     * updateResult delivers nothing when no flow runs.
     */
    @Override
    public void onIrOnOff(byte onOff) {
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.AUTO_PAUSE);
        LorvevelStatusCode statusCode = LorvevelStatusCode.STATUS_FAIL;
        if (onOff != (byte) 0xFF) {
            statusCode = LorvevelStatusCode.STATUS_SUCCESS;
            msg.setMsgContent((onOff != 0));
        }
        updateResult(statusCode, msg);
    }

    /**
     * First half of an ANC read: stores the filter byte and gain, and leaves it to onShort to
     * finish the flow.
     */
    @Override
    public void onByteShort(byte ancOnOff, short ancGain) {
        logger2.d(tag,"function = notifyAncStatus");
        if (LorvevelSdkManager.runningFlow == null) {
            logger2.d(tag,"state = mRunningFlow is null");
            return;
        }

        // The device reports gain in hundredths, so 250 becomes 2.5.
        ancSettings.setAncGain(ancGain / 100.0);
        ancSettings.setAncPassthruFilter(ancOnOff);
    }

    @Override
    public void onShort(short passGain) {
        logger2.d(tag,"function = notifyGetPassThruGain");
        if (LorvevelSdkManager.runningFlow == null) {
            logger2.d(tag,"state = mRunningFlow is null");
            return;
        }

        // Also in hundredths, so 99 becomes 0.99.
        ancSettings.setPassthruGain(passGain / 100.0);
        // The stored filter byte becomes a UI ordinal, and queryGain picks the gain that belongs
        // to it, so the result carries the UI filter and its gain.
        int filterOrdinal = getFilterOrdinal();
        double choiceGain = ancSettings.queryGain(filterOrdinal);
        ancSettings.setFilter(filterOrdinal);
        ancSettings.setGain(choiceGain);

        LinkedList<LorvevelAncSettings> ancSettings2 = new LinkedList<LorvevelAncSettings>();
        ancSettings2.add(ancSettings);
        LorvevelAncStatusMsg msg = new LorvevelAncStatusMsg(ancSettings2);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

    /**
     * Reply to a VA index read: once for the agent and, with a partner, once for the partner. A
     * lone agent reports its index, or fails if it has none. With a partner, the agent's reply
     * only records vaIndex. The partner's reply succeeds when its index equals that value, for
     * example 2 and 2, and fails on 2 and 1 or when it has no setting.
     */
    @Override
    public void onThreeValues(byte role, boolean hasSetting, byte index) {
        logger2.d(tag,"function = notifyGetVaIndex");
        if (LorvevelSdkManager.runningFlow == null) {
            logger2.d(tag,"state = mRunningFlow is null");
            return;
        }

        LorvevelBaseMsg msg = null;
        String errorStr = null;

        if (role == DeviceRole2.AGENT.getId()) {
            if (!hasSetting) {
                errorStr = "Agent doesn't exist AI setting.";
                logger2.d(tag,"error = notifyGetVaIndex: " + errorStr);
                // A paired agent without a setting is not failed here; its index is still recorded
                // and the partner's reply decides.
                if (!partnerExists) {
                    sendFail(LorvevelSdkManager.runningFlow, errorStr);
                    return;
                }
            }

            if (!partnerExists) {
                msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.MULTI_AI_STATUS);
                msg.setMsgContent((int) index);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            }

            vaIndex = index;

        } else if (role == DeviceRole2.PARTNER.getId()) {
            if (!hasSetting) {
                errorStr = "Partner doesn't exist AI setting.";
                logger2.d(tag,"error = notifyGetVaIndex: " + errorStr);
                sendFail(LorvevelSdkManager.runningFlow, errorStr);
                return;
            }

            // If no agent reply came in before, vaIndex keeps its last value, which is 0 at first.
            if (index == vaIndex) {
                msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.MULTI_AI_STATUS);
                msg.setMsgContent((int) index);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            } else {
                errorStr = "Agent and Partner have the different AI setting.";
                logger2.d(tag,"error = notifyGetVaIndex: " + errorStr);
                sendFail(LorvevelSdkManager.runningFlow, errorStr);
            }
        }
    }

    /**
     * Reply to queueCheckPartnerExisting. The flag is stored and mirrored before the running-flow
     * check, so it holds for later requests. A result is sent only for GET_TWS_CONNECT_STATUS.
     */
    @Override
    public void onEnabled(boolean partnerExisting) {
        logger2.d(tag,"function = notifyPartnerIsExisting");
        partnerExists = partnerExisting;
        LorvevelSdkManager.getInstance().partnerExists = partnerExists;
        FlowRequest mRunningFlow = LorvevelSdkManager.runningFlow;
        if (mRunningFlow == null) {
            logger2.d(tag,"state = mRunningFlow is null");
            return;
        }

        LorvevelBaseMsg msg = null;
        if (mRunningFlow != null && mRunningFlow.getType() == LorvevelSdkManager.FlowType.GET_TWS_CONNECT_STATUS) {
            msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.TWS_STATUS);
            msg.setMsgContent(partnerExists);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }
    }

    /**
     * Name reply for either role. An empty name is ignored unless emptyOK is set, and any role id
     * other than the agent's is written to the partner object. No result is sent; the names reach
     * the caller inside the device objects that onRequestInfo sends.
     */
    @Override
    public void onDetailed(byte role, boolean unused, boolean emptyOK, String deviceName) {
        logger2.d(tag,"function = notifyDeviceName: " + "role: " + role + "; deviceName: " + deviceName + "; isDefault: " + emptyOK);
        if (LorvevelSdkManager.runningFlow == null) {
            logger2.d(tag,"state = mRunningFlow is null");
            return;
        }

        if (deviceName.length() == 0 && !emptyOK) {
            return;
        }
        LorvevelDevice device = role == DeviceRole2.AGENT.getId() ? agentDevice : partnerDevice;
        device.setDeviceName(deviceName);
    }

    /**
     * The timeout result carries the running flow's message id and the text TIMEOUT plus the flow
     * type. Like any result, it advances the queue.
     */
    @Override
    public void onResponseTimeout() {
        FlowRequest mRunningFlow = LorvevelSdkManager.runningFlow;
        if (mRunningFlow == null) {
            logger2.d(tag,"state = mRunningFlow is null");
            return;
        }

        LorvevelBaseMsg msg = null;
        if (mRunningFlow != null) {
            logger2.d(tag,"error = onResponseTimeout: " + LorvevelSdkManager.runningFlow.getType());
            msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelSdkManager.runningFlow.getMessageId());
            msg.setMsgContent("TIMEOUT: " + LorvevelSdkManager.runningFlow.getType());
        }
        updateResult(LorvevelStatusCode.STATUS_TIMEOUT, msg);
    }

    /**
     * Same shape as a timeout, but reported as STATUS_FAIL with the stop reason.
     */
    @Override
    public void onStopped(String reason) {
        logger2.d(tag,"function = onStopped: " + reason);

        FlowRequest mRunningFlow = LorvevelSdkManager.runningFlow;
        if (mRunningFlow == null) {
            logger2.d(tag,"state = mRunningFlow is null");
            return;
        }

        LorvevelBaseMsg msg = null;
        if (mRunningFlow != null) {
            logger2.d(tag,"onStopped: " + LorvevelSdkManager.runningFlow.getType());
            msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelSdkManager.runningFlow.getMessageId());
            msg.setMsgContent("FAIL: " + reason);
        }
        updateResult(LorvevelStatusCode.STATUS_FAIL, msg);
    }

    @Override
    public void onRhoDone(boolean skip, int unused) {
        // Not used.
    }

    /**
     * Unsolicited status notices, handled whether or not a flow is running. They are sent through
     * updateGlobalResult, so the flow queue is not advanced. Unknown module ids are ignored.
     */
    @Override
    public void onProgress(int moduleId, int value) {
        logger2.d(tag, "function = notifyUpdateDeviceStatus");
        LorvevelBaseMsg msg;
        // The new filter byte is stored in ancSettings, but the pushed message carries a fresh
        // settings object holding the UI filter and the cached gain of its family. Off, or an
        // unknown byte, gives gain 0.0.
        if (moduleId == LorvevelNotifyModuleId.NOTIFY_ANC_STATUS.getValue()) {
            ancSettings.setAncPassthruFilter(value);
            int filterOrdinal = getFilterOrdinal();
            LinkedList<LorvevelAncSettings> ancSettings2 = new LinkedList<LorvevelAncSettings>();
            LorvevelAncSettings newSettings = new LorvevelAncSettings();
            newSettings.setFilter(filterOrdinal);
            double gain = 0.0;
            if (filterOrdinal == LorvevelAncSettings.UI_ANC_FILTER.ANC1.ordinal()
                    || filterOrdinal == LorvevelAncSettings.UI_ANC_FILTER.ANC2.ordinal()
                    || filterOrdinal == LorvevelAncSettings.UI_ANC_FILTER.ANC3.ordinal()
                    || filterOrdinal == LorvevelAncSettings.UI_ANC_FILTER.ANC4.ordinal()) {
                gain = ancSettings.getAncGain();
            } else if (filterOrdinal == LorvevelAncSettings.UI_ANC_FILTER.PassThrough1.ordinal()
                    || filterOrdinal == LorvevelAncSettings.UI_ANC_FILTER.PassThrough2.ordinal()
                    || filterOrdinal == LorvevelAncSettings.UI_ANC_FILTER.PassThrough3.ordinal()) {
                gain = ancSettings.getPassthruGain();
            }
            newSettings.setGain(gain);
            ancSettings2.add(newSettings);
            msg = new LorvevelAncStatusMsg(ancSettings2);
        } else if (moduleId == LorvevelNotifyModuleId.NOTIFY_AGENT_BATTERY.getValue()) {
            LorvevelBatteryInfo info = new LorvevelBatteryInfo();
            info.setMasterLevel(value);
            // Each battery notice fills only its own level; -1 marks the two levels this notice
            // does not cover.
            info.setSlaveLevel(-1);
            info.setBoxLevel(-1);
            msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.BATTERY_STATUS);
            msg.setMsgContent(info);
        } else if (moduleId == LorvevelNotifyModuleId.NOTIFY_PARTNER_BATTERY.getValue()) {
            LorvevelBatteryInfo info = new LorvevelBatteryInfo();
            info.setMasterLevel(-1);
            info.setSlaveLevel(value);
            info.setBoxLevel(-1);
            msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.BATTERY_STATUS);
            msg.setMsgContent(info);
        } else if (moduleId == LorvevelNotifyModuleId.NOTIFY_BOX_BATTERY.getValue()) {
            LorvevelBatteryInfo info = new LorvevelBatteryInfo();
            info.setMasterLevel(-1);
            info.setSlaveLevel(-1);
            info.setBoxLevel(value);
            msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.BATTERY_STATUS);
            msg.setMsgContent(info);
        } else if (moduleId == LorvevelNotifyModuleId.NOTIFY_AWS_STATE.getValue()) {
            msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.TWS_STATUS);
            msg.setMsgContent(value != 0);
            // The TWS push updates partnerExists, then a TWS status flow with no listener is
            // queued so a fresh check runs. The early return keeps the same message from being
            // pushed twice.
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            getTwsConnectStatus(null);
            return;
        } else if (moduleId == LorvevelNotifyModuleId.NOTIFY_TOUCH_STATE.getValue()) {
            msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.TOUCH_STATUS);
            msg.setMsgContent(value);
        } else {
            return;
        }
        updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

    /**
     * Firmware-info reply that finishes GET_DEVICE_INFO. VID and PID are stored, with the PID also
     * used as MID. A paired agent's reply waits for the partner's. The result lists the agent,
     * plus the partner after a partner reply. There is no running-flow check; updateResult sends
     * nothing when no flow runs.
     */
    @Override
    public void onRequestInfo(byte role, String vid, String pid) {
        logger2.d(tag, "function = notifyFwInfo: role: " + role);
        LorvevelDeviceInfoMsg msg;
        if (role == DeviceRole2.AGENT.getId()) {
            agentDevice.setDeviceVid(vid);
            agentDevice.setDevicePid(pid);
            agentDevice.setDeviceMid(pid);
            if (partnerExists) {
                return;
            }
            LinkedList<LorvevelDevice> devices = new LinkedList<LorvevelDevice>();
            devices.add(agentDevice);
            msg = new LorvevelDeviceInfoMsg(devices);
        } else {
            partnerDevice.setDeviceVid(vid);
            partnerDevice.setDevicePid(pid);
            partnerDevice.setDeviceMid(pid);
            LinkedList<LorvevelDevice> devices = new LinkedList<LorvevelDevice>();
            devices.add(agentDevice);
            devices.add(partnerDevice);
            msg = new LorvevelDeviceInfoMsg(devices);
        }
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

    /**
     * Success of a named stage, matched on the stage class's simple name. Find-me caches the
     * request's codes and reports them. The device-name stages finish the flow only when the stage
     * matches the current partner state, and the NV write finishes only SET_ANC_SETTINGS. Any
     * other stage is ignored.
     */
    @Override
    public void OnRespSuccess(String stage) {
        if (LorvevelSdkManager.runningFlow == null) {
            logger2.d(tag,"state = mRunningFlow is null");
            return;
        }

        LorvevelBaseMsg msg = null;
        if (stage.equals(RaceFindMeStage.class.getSimpleName())) {
            logger2.d(tag, "state = OnRespSuccess - MmiStageFindMe");
            LorvevelMyBudsInfo info = new LorvevelMyBudsInfo();
            FlowRequest mRunningFlow = LorvevelSdkManager.runningFlow;

            if (mRunningFlow != null) {
                // The cached codes come from the running request's parameters, not from the reply.
                deviceChannel = (int) LorvevelSdkManager.runningFlow.getParams().get(deviceChannelKey);
                behavior = (int) LorvevelSdkManager.runningFlow.getParams().get(behaviorKey);
                info.setTargetDeviceChannel(deviceChannel);
                info.setBehavior(behavior);
            }

            msg = new LorvevelMyBudsMsg(info);
        } else if (!partnerExists && stage.equals(SetClassicDeviceNameFlow.class.getSimpleName())) {
            logger2.d(tag, "state = OnRespSuccess - SetClassicDeviceName");
            msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.DEVICE_NAME);
            FlowRequest mRunningFlow = LorvevelSdkManager.runningFlow;
            if (mRunningFlow != null) {
                msg.setMsgContent((String) (LorvevelSdkManager.runningFlow.getParams().get(deviceNameKey)));
            }
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            return;
        } else if (partnerExists && stage.equals(SetClassicDeviceNameRelayFlow.class.getSimpleName())) {
            logger2.d(tag, "state = OnRespSuccess - SetClassicDeviceNameRelay");
            msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.DEVICE_NAME);
            FlowRequest mRunningFlow = LorvevelSdkManager.runningFlow;
            if (mRunningFlow != null) {
                msg.setMsgContent((String) (LorvevelSdkManager.runningFlow.getParams().get(deviceNameKey)));
            }
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            return;
        } else if (stage.equals(NvKeyWriteFullKey.class.getSimpleName())) {
            logger2.d(tag, "state = OnRespSuccess - MmiStage_WriteNV");
            // For other flow types this stage sends no result.
            if (LorvevelSdkManager.runningFlow.getType() != LorvevelSdkManager.FlowType.SET_ANC_SETTINGS) {
                return;
            }
            LinkedList<LorvevelAncSettings> ancSettings2 = new LinkedList<LorvevelAncSettings>();
            ancSettings2.add(ancSettings);
            msg = new LorvevelAncStatusMsg(ancSettings2);
        } else {
            return;
        }
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

    /**
     * Reply to readAncNv. The raw NV bytes are kept for buildAncData. When the request asked to
     * save, the six-byte save is queued now and pollStageQueue is called on the manager.
     */
    @Override
    public void onData(byte[] inData) {
        if (LorvevelSdkManager.runningFlow == null) {
            logger2.d(tag,"state = mRunningFlow is null");
            return;
        }

        ancSettings.setAncData(inData);
        if (ancSettings.getSaveOrNot()) {
            saveAncSettingToNv();
            mmiManager.pollStageQueue();
        }
    }

    /**
     * SDK info reply; finishes GET_SDK_VERSION with the text as is.
     */
    @Override
    public void onInfo(String info) {
        if (LorvevelSdkManager.runningFlow == null) {
            logger2.d(tag,"state = mRunningFlow is null");
            return;
        }

        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.SDK_INFO);
        msg.setMsgContent(info);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

    @Override
    public void onIrChanged(byte nvSpaceLeft) {
        // Not used.
    }

    @Override
    public void onStatus(byte inStatus) {
        // Same as onByteEvent: the byte is kept and nothing is reported.
        statusByte = inStatus;
        if (LorvevelSdkManager.runningFlow == null) {
            logger2.d(tag,"state = mRunningFlow is null");
        }
    }

    /**
     * Key-map read reply, used only by GET_GESTURE_STATUS. Only the counted role matters: the
     * agent when alone, the partner when paired. A counted reply with isGet false fails the flow,
     * and other replies change nothing. The answer is taken from GestureStore.savedGestures
     * according to the requested id.
     */
    @Override
    public void onListChanged(byte role, boolean isGet, List<GestureInfo> gestures) {
        logger2.d(tag,"function = notifyGetKeyMap");
        if (LorvevelSdkManager.runningFlow == null) {
            logger2.d(tag,"state = mRunningFlow is null");
            return;
        }

        LorvevelBaseMsg msg = null;
        String errorStr = null;
        if (LorvevelSdkManager.runningFlow != null && LorvevelSdkManager.runningFlow.getType() == LorvevelSdkManager.FlowType.GET_GESTURE_STATUS) {
            boolean roleOK = (role == DeviceRole2.AGENT.getId()) ? !partnerExists : (role == DeviceRole2.PARTNER.getId());
            // A reply from the counted role with isGet false fails the flow.
            if (roleOK && !isGet) {
                errorStr = "GetGestureInfo has wrong status = " + isGet;
                logger2.d(tag,"error = notifyGetGestureInfo: " + errorStr);
                sendFail(LorvevelSdkManager.runningFlow, errorStr);
                return;
            }
            // The id stored by getGestureStatus; it must be present, or unboxing throws.
            int gestureId = (int) (LorvevelSdkManager.runningFlow.getParams().get(gestureKey));
            List<GestureInfo> tmpGestureInfo = new ArrayList<GestureInfo>();
            // ALL returns every saved gesture except the DLONG ones and succeeds even when the
            // result is empty.
            if (gestureId == LorvevelGestureSettings.ALL) {
                if (roleOK) {
                    for (int i = 0; i < GestureStore.savedGestures.size(); i++) {
                        if (GestureStore.savedGestures.get(i).getGestureId() == LorvevelGestureSettings.DLONG_LEFT
                                || GestureStore.savedGestures.get(i).getGestureId() == LorvevelGestureSettings.DLONG_RIGHT) {
                            continue;
                        } else {
                            tmpGestureInfo.add(GestureStore.savedGestures.get(i));
                        }
                    }

                    logger2.d(tag,"state = GetGestureInfo: return all gesture info: " + gestureListToString(tmpGestureInfo));

                    msg = new LorvevelGestureMsg(toGestureSettings(tmpGestureInfo));

                    updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                }
            } else if (gestureId == LorvevelGestureSettings.RIGHT_ALL
                    || gestureId == LorvevelGestureSettings.LEFT_ALL) {
                if (roleOK) {
                    // LEFT_ALL takes odd ids and RIGHT_ALL even ids, with DLONG ids excluded;
                    // saved ids 1, 2 and 3 give 1 and 3 for LEFT_ALL. An empty side fails the
                    // flow.
                    boolean isLeftGesture = gestureId != LorvevelGestureSettings.RIGHT_ALL;
                    for (int i = 0; i < GestureStore.savedGestures.size(); i++) {
                        if (GestureStore.savedGestures.get(i).getGestureId() == LorvevelGestureSettings.DLONG_LEFT
                                || GestureStore.savedGestures.get(i).getGestureId() == LorvevelGestureSettings.DLONG_RIGHT) {
                            continue;
                        }

                        byte result = (byte) (GestureStore.savedGestures.get(i).getGestureId() % 2);
                        if (result == (isLeftGesture ? 0x01 : 0x00)) {
                            GestureInfo tmpGesture = new GestureInfo();
                            tmpGesture.setGestureId(GestureStore.savedGestures.get(i).getGestureId());
                            tmpGesture.setActionId(GestureStore.savedGestures.get(i).getActionId());
                            tmpGestureInfo.add(tmpGesture);
                        }
                    }

                    if (tmpGestureInfo.size() > 0x00) {
                        logger2.d(tag,"variable = GetGestureInfo: total gesture info: " + gestureListToString(GestureStore.savedGestures));
                        logger2.d(tag,"variable = GetGestureInfo: returned gesture info: " + gestureListToString(tmpGestureInfo));

                        msg = new LorvevelGestureMsg(toGestureSettings(tmpGestureInfo));
                        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
                    } else {
                        errorStr = "It can't get corresponding gesture action id.";
                        logger2.d(tag,"error = notifyGetGestureInfo: " + errorStr);
                        sendFail(LorvevelSdkManager.runningFlow, errorStr);
                    }
                }
            } else if (roleOK) {
                // A single id returns the first saved entry with that id, or fails when none
                // matches.
                boolean needSend = true;
                for (GestureInfo gestureInfo : GestureStore.savedGestures) {
                    if (gestureInfo.getGestureId() == gestureId) {
                        GestureInfo tmpGesture = new GestureInfo();
                        tmpGesture.setGestureId(gestureInfo.getGestureId());
                        tmpGesture.setActionId(gestureInfo.getActionId());
                        tmpGestureInfo.add(tmpGesture);

                        logger2.d(tag,"variable = GetGestureInfo: total gesture info: " + gestureListToString(GestureStore.savedGestures));
                        logger2.d(tag,"variable = GetGestureInfo: returned gesture info: " + gestureListToString(tmpGestureInfo));

                        msg = new LorvevelGestureMsg(toGestureSettings(tmpGestureInfo));
                        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);

                        needSend = false;
                        break;
                    }
                }

                if (needSend) {
                    errorStr = "It can't get corresponding gesture action id.";
                    logger2.d(tag,"error = notifyGetGestureInfo: " + errorStr);
                    sendFail(LorvevelSdkManager.runningFlow, errorStr);
                }
            }
        }
    }

    /**
     * Cancels and failures go through updateResult like any result, so they finish the running
     * flow and advance the queue. The content is prefixed with CANCEL or FAIL and keeps the flow's
     * message id.
     */
    void sendCancel(FlowRequest flowObj, String cancelInfo) {
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(flowObj.getMessageId());
        msg.setMsgContent("CANCEL: " + cancelInfo);
        updateResult(LorvevelStatusCode.STATUS_CANCEL, msg);
    }

    void sendFail(FlowRequest flowObj, String failInfo) {
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(flowObj.getMessageId());
        msg.setMsgContent("FAIL: " + failInfo);
        updateResult(LorvevelStatusCode.STATUS_FAIL, msg);
    }

    /**
     * Sealing result from the leakage detection queued by doGetSealingStatus. A non-zero status
     * fails the flow, and for key 0 a null payload fails it. A three-byte payload starting with
     * 0x01 is reported, byte 1 being the agent's side and byte 2 the partner's, placed left or
     * right by agentIsRight. Other keys or payload shapes send nothing.
     */
    @Override
    public void onCustomPacket(byte key, byte status, byte[] data, DeviceRole2 inRole) {
        logger2.d(tag,"function = notifyLeakageDetectionStatus");
        if (LorvevelSdkManager.runningFlow == null) {
            logger2.d(tag,"state = mRunningFlow is null");
            return;
        }

        LorvevelBaseMsg msg = null;
        if (status != 0x00) {
            String strError = "Status is wrong: " + status;
            logger2.d(tag,"error = notifyLeakageDetectionStatus: " + strError);
            sendFail(LorvevelSdkManager.runningFlow, strError);
            return;
        }

        if (key == 0x00) {
            if (data == null) {
                logger2.d(tag,"error = notifyLeakageDetectionStatus: " + "Response data is invalid.");
                sendFail(LorvevelSdkManager.runningFlow, "Response data is invalid.");
                return;
            } else if (data[0] == 0x01 && data.length == 3) {
                LorvevelSealingInfo sealingInfo = new LorvevelSealingInfo();
                // With the agent on the right, data 0x01, 40, 60 gives right 40 and left 60.
                if (agentIsRight) {
                    sealingInfo.setRightSealing(data[1] == 0x00 ? 0x00 : data[1]);
                    sealingInfo.setLeftSealing(data[2] == 0x00 ? 0x00 : data[2]);
                } else {
                    sealingInfo.setLeftSealing(data[1] == 0x00 ? 0x00 : data[1]);
                    sealingInfo.setRightSealing(data[2] == 0x00 ? 0x00 : data[2]);
                }

                msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.SEALING_STATUS);
                msg.setMsgContent(sealingInfo);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
            }
        }
    }

    /**
     * Response to sendCustomCommand, reported as a success with the bytes unchanged; there is no
     * running-flow check.
     */
    @Override
    public void onCustomResp(byte[] inData) {
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.SEND_CUSTOM_CMD);
        msg.setMsgContent(inData);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

    /**
     * Battery reply for one role. Levels are stored on the device objects whether or not the reply
     * counts, and an alone agent's reply sets the partner level to -1. The result is sent only for
     * GET_BATTERY_INFO and only on the counted reply, so paired replies of 80 for the agent and
     * then 70 for the partner report 80 and 70.
     */
    @Override
    public void onBytePair(byte role, byte level) {
        logger2.d(tag,"function = OnBattery: " + "role: " + role + "; level: " + level);
        if (LorvevelSdkManager.runningFlow == null) {
            logger2.d(tag,"state = mRunningFlow is null");
            return;
        }

        boolean valid_battery = (role == DeviceRole2.AGENT.getId()) ? !partnerExists : (role == DeviceRole2.PARTNER.getId());

        if (role == DeviceRole2.AGENT.getId()) {
            agentDevice.setBatteryInfo(level);
            if (valid_battery) {
                partnerDevice.setBatteryInfo((byte) -1);
            }
        } else {
            partnerDevice.setBatteryInfo(level);
        }

        if (valid_battery && LorvevelSdkManager.runningFlow.getType() == LorvevelSdkManager.FlowType.GET_BATTERY_INFO) {
            LorvevelBatteryInfo info = new LorvevelBatteryInfo();
            info.setMasterLevel(agentDevice.getBatteryInfo());
            info.setSlaveLevel(partnerDevice.getBatteryInfo());
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.BATTERY_STATUS);
            msg.setMsgContent(info);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }
    }

    /**
     * Firmware version reply. Like onDetailed, it only fills the device object, with any non-agent
     * role going to the partner.
     */
    @Override
    public void onNamed(byte role, String firmwareVersion) {
        logger2.d(tag,"function = notifyFwVersion: " + "role: " + role + "; version: " + firmwareVersion);
        if (LorvevelSdkManager.runningFlow == null) {
            logger2.d(tag,"state = mRunningFlow is null");
            return;
        }

        LorvevelDevice device = (role == DeviceRole2.AGENT.getId()) ? agentDevice : partnerDevice;
        device.setFirmwareVer(firmwareVersion);
    }

    /**
     * Reports the cached ANC settings when the running flow's requested filter was 0, the off path
     * of doSetAncSettings; any other filter sends nothing. The flow must carry the filter
     * parameter that setAncSetting stores.
     */
    @Override
    public void onRoleChanged(byte role) {
        FlowRequest flowObj = LorvevelSdkManager.runningFlow;
        if (flowObj == null) {
            logger2.d(tag,"state = mRunningFlow is null");
            return;
        }

        if ((Integer) flowObj.getParams().get(ancPassthruFilterKey) == 0x00) {
            LinkedList<LorvevelAncSettings> ancSettings2 = new LinkedList<LorvevelAncSettings>();
            ancSettings2.add(ancSettings);
            LorvevelAncStatusMsg msg = new LorvevelAncStatusMsg(ancSettings2);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }

    }

    public LorvevelDevice getAgentDevice() {
        return agentDevice;
    }

    /**
     * Exposes the stage manager whose replies come back to this object's callbacks.
     */
    @Override
    public MmiStageManager getLorvevelMmiMgr() {
        return mmiManager;
    }
}
