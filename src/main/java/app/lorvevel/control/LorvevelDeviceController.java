/*
 * Turns the SDK's device-control calls into queued requests for one connected headset, and turns
 * the device's replies back into SDK results. Each public get/set method stores its arguments in a
 * FlowRequest under the string keys below and queues it with LorvevelSdkManager. When the manager
 * calls executeFlow, a do* method either sends commands through MmiManager or AncManager or
 * answers from cached state. Replies reach deviceListener or environmentListener, which update the
 * cached device, ANC, gesture and partner fields. They then call updateResult for the running
 * request or updateGlobalResult for unsolicited pushes, and updateResult delivers on a new thread
 * and asks the manager to run the next request.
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
import com.lorvevel.sdk.api.message.LorvevelEnvironmentDetectionInfo;
import com.lorvevel.sdk.api.message.LorvevelGestureMsg;
import com.lorvevel.sdk.api.message.LorvevelGestureSettings;
import com.lorvevel.sdk.api.message.LorvevelLinkDeviceStatus;
import com.lorvevel.sdk.api.message.LorvevelLinkHistoryInfo;
import com.lorvevel.sdk.api.message.LorvevelMyBudsInfo;
import com.lorvevel.sdk.api.message.LorvevelMyBudsMsg;
import com.lorvevel.sdk.api.message.LorvevelOTAInfo;
import com.lorvevel.sdk.api.message.LorvevelOTAInfoMsg;
import com.lorvevel.sdk.api.message.LorvevelSealingInfo;
import com.lorvevel.sdk.api.message.LorvevelShareModeInfo;
import com.lorvevel.sdk.api.message.LorvevelSidetoneInfo;
import com.lorvevel.sdk.api.utils.LorvevelDeviceOperationNotifyType;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelNotifyModuleId;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;
import com.lorvevel.sdk.api.utils.AudioChannel;
import com.lorvevel.sdk.api.utils.ConnectionProtocol;
import com.lorvevel.sdk.api.utils.DeviceRole;
import com.lorvevel.sdk.api.utils.DeviceType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lorvevel.anc.AncManager;
import lorvevel.anc.AncUserTriggerListener;
import anc.data.AncDeviceData;
import app.frame.AncParamSet;
import app.gesture.GestureInfo;
import app.gesture.GestureStore;
import lorvevel.host.AbstractHost;
import app.listener2.MmiListener;
import app.listener2.MmiManager;
import app.role.DeviceRole2;
import app.mmi3.DeviceNameCommand;
import app.mmi3.DeviceNameRelayCommand;
import app.mmi3.FindMeCommand;
import app.mmi3.MmiStageWriteFullNvkey;
import transport.BleTransport;
import transport.ClassicTransport;
import transport.Transport;
import app.fota.util.HexUtil;

import static app.lorvevel.control.LorvevelSdkManager.FlowType.*;

/**
 * Holds all per-connection state for the SDK control API. That is the agent device taken from the
 * session, a partner device built locally and filled from partner-role replies, the cached ANC
 * settings, and the flags further down that tell the callbacks whether one earbud or both must
 * answer before a request is complete.
 */
public class LorvevelDeviceController extends SdkBaseControl implements LorvevelDeviceControl {

    /**
     * Besides prefixing log lines, this is the key under which the constructor registers
     * deviceListener and environmentListener with the two managers.
     */
    String logTag = "AB1562DeviceControl";
    LorvevelLogger logger = LorvevelLogger.getInstance();

    /**
     * Keys for the FlowRequest parameter maps. The public request methods write under them, and
     * the do* methods and callbacks read them back with unboxing casts such as (int) or (boolean).
     * A key that is missing, or that holds another boxed type, makes those casts throw
     * NullPointerException or ClassCastException.
     */
    private final String keyDeviceName = "DEVICE_NAME";
    private final String keyDeviceChannel = "DEVICE_CHANNEL";
    private final String keyBehavior = "BEHAVIOR";
    private final String keyMultiAi = "MULTIAI";
    private final String keyGesture = "GESTURE";
    private final String keyGestureList = "GESTURELIST";
    private final String keyResetGesture = "RESET_GESTURE";
    private final String keyAncPassthruFilter = "ANC_PASSTHRU_FILTER";
    private final String keyAncPassthruGain = "ANC_PASSTHRU_GAIN";
    private final String keySaveOrNot = "ANC_SAVE_OR_NOT";
    private final String keyAncFilterMode = "ANC_FILTER_MODE";
    private final String keyAutoPauseOnOff = "AUTO_PAUSE_ONOFF";
    private final String keySendCustomCmd = "SEND_CUSTOM_CMD";
    private final String keyRespCustomType = "RESP_CUSTOM_TYPE";
    private final String keySmartSwitchStatus = "SMART_SWITCH_STATUS";
    /**
     * Used the same way as the private keys above, but visible to subclasses and to the package.
     */
    protected final String keyShareModeOnOff = "SHARE_MODE_ONOFF";
    protected final String keyPairingModeOnOff = "PAIRING_MODE_ONOFF";
    protected final String keyDeviceOperationAddress = "DEVICE_OPERATION_ADDRESS";
    protected final String keyDeviceOperationAction = "DEVICE_OPERATION_ACTION";
    private final String keyEnvironmentDetectionStatus = "KEY_ENVIRONMENT_DETECTION_STATUS";

    Connector session;

    /**
     * primaryDevice is the connected device and answers as the agent role. partnerDevice starts
     * blank and only holds what partner-role replies write into it, plus the role, address and
     * channel set by this class.
     */
    LorvevelDevice primaryDevice;
    String targetAddr;
    AbstractHost deviceRecord;
    LorvevelDevice partnerDevice;
    /**
     * The one cached ANC state, shared by the set path (applyAncFilter, buildAncSettingsBytes) and
     * by the read and notify callbacks. This same instance is placed into the lists sent in
     * LorvevelAncStatusMsg results.
     */
    LorvevelAncSettings ancSettings;
    MmiManager mmiManager;

    /**
     * A second command channel over the same transport, used only for environment detection; its
     * replies arrive on environmentListener, not deviceListener.
     */
    AncManager envDetectionManager;

    /**
     * Reads the device and its host record from the session, so the session must already hold a
     * device with a target address. Both managers are built on one Transport instance, chosen from
     * the device's preferred protocol.
     */
    public LorvevelDeviceController(Connector session) {
        this.session = session;

        primaryDevice = session.getDevice();
        targetAddr = primaryDevice.getTargetAddr();
        deviceRecord = session.getConnectionMgr().getHost(targetAddr);

        // The partner copies the agent's preferred protocol; its address is set later, in
        // doGetDeviceInfo.
        partnerDevice = new LorvevelDevice();
        partnerDevice.setPreferredProtocol(primaryDevice.getPreferredProtocol());

        ancSettings = new LorvevelAncSettings();
        Transport transport;
        // Uses BLE when the preferred protocol is PROTOCOL_BLE; any other value, including null,
        // falls through to the classic transport.
        if(primaryDevice.getPreferredProtocol()== ConnectionProtocol.PROTOCOL_BLE)
            transport=new BleTransport(primaryDevice.getTargetAddr());
        else
            transport=new ClassicTransport(primaryDevice.getTargetAddr());
        mmiManager = new MmiManager(targetAddr,deviceRecord,transport);
        mmiManager.setCallback(logTag, deviceListener);
        mmiManager.setStopOnFail(true);

        envDetectionManager = new AncManager(targetAddr,deviceRecord,transport);
        envDetectionManager.registerListener(logTag, environmentListener);
        envDetectionManager.setStopOnFail(true);
    }

    /**
     * Packs the cached ANC state into the 12-byte record that saveAncSettingToNv writes. Byte 0 is
     * 1 when a device filter is set and 0 for off, and byte 1 is the filter's low byte. Bytes 2
     * and 3 stay zero. Bytes 4-5 and 6-7 hold the ANC and passthrough gains times 100, as shorts
     * from HexUtil.shortToBytesLE, and bytes 8-11 hold the mode from HexUtil.intToBytesLE.
     * Example: filter 9 with ANC gain 0.5 and passthrough gain 1.25 gives byte 0 = 1, byte 1 = 9,
     * and shorts 50 and 125.
     */
    private byte[] buildAncSettingsBytes()  {
        byte[] rawData = new byte[12];
        byte[] tempArray;
        int filter = ancSettings.getAncPassthruFilter();
        double ancGain = ancSettings.getAncGain();
        double passthruGain = ancSettings.getPassthruGain();
        int mode = ancSettings.getAncMode();

        if(filter != 0)
            rawData[0] = 0x01;
        else
            rawData[0] = 0x00;

        rawData[1] = (byte)filter;

        // The cast truncates toward zero, so a gain of 1.257 is stored as 125. A product above
        // 32767 wraps, because the double is narrowed through int to short.
        short ancGainT = (short)(ancGain * 100);
        tempArray = HexUtil.shortToBytesLE(ancGainT);
        rawData[4] = tempArray[0];
        rawData[5] = tempArray[1];

        short passthruGainT = (short)(passthruGain * 100);
        tempArray = HexUtil.shortToBytesLE(passthruGainT);
        rawData[6] = tempArray[0];
        rawData[7] = tempArray[1];

        tempArray = HexUtil.intToBytesLE(mode);
        rawData[8] = tempArray[0];
        rawData[9] = tempArray[1];
        rawData[10] = tempArray[2];
        rawData[11] = tempArray[3];

        return rawData;
    }

    /**
     * Gives the text for a non-zero environment-detection result code. Codes 1 to 4 each have
     * their own message; any other code, including a negative byte, gives "unknown error". Both
     * failing branches of onEnvironmentDetectionStatus use it.
     */
    private String errorMessageOf(byte errorCode) {
        if (errorCode == 1)
            return "Please turn on ANC.";
        if (errorCode == 2)
            return "Please check partner status.";
        if (errorCode == 3)
            return "Please check feature enable status.";
        if (errorCode == 4)
            return "Please turn off PassThrough.";
        return "unknown error";
    }

    /**
     * Receives every MmiManager reply and notification. Callbacks tied to a request check
     * LorvevelSdkManager.runningFlow and either return or push globally when it is null, since
     * updateResult only delivers to a running request. Some callbacks only cache state and leave
     * completion to a later reply, so the order of commands sent by a do* method decides which
     * callback finishes the request.
     */
    public MmiListener deviceListener = new MmiListener() {

        // Handles the auto-pause reply: 0xFF is a failure with no content, 0 means off, and any
        // other byte means on. There is no runningFlow check here; with no request running,
        // updateResult skips delivery but still asks for the next request.
        @Override
        public void onSystemEvent(byte autoplaypause) {
            LorvevelBaseMsg rspMsg = new LorvevelBaseMsg();
            LorvevelStatusCode status = null;
            rspMsg.setMessageId(LorvevelMessageID.AUTO_PAUSE);
            if(autoplaypause == (byte) 0xFF) {
                status = LorvevelStatusCode.STATUS_FAIL;
            }
            else {
                boolean onOff = false;
                if(autoplaypause != 0x00) {
                    onOff = true;
                }
                status = LorvevelStatusCode.STATUS_SUCCESS;
                rspMsg.setMsgContent(onOff);
            }
            updateResult(status, rspMsg);
        }

        // Rebuilds linkDeviceStatusList from scratch, one entry per record, but only while a
        // request is running; onLinkDeviceStatus later updates and extends this list. Each record
        // is read as byte 0 status, bytes 1-6 address and bytes 7-36 name, and byte 0 fills both
        // the old and the new status.
        @Override
        public void onLinkHistory(int historyCount, List<byte[]> historyData) {
            logger.d(logTag, "function = notifyLinkHistory: count: " + historyCount);
            byte oldStatus;
            byte newStatus;
            byte[] addr;
            byte[] name;
            LorvevelLinkHistoryInfo linkHistoryInfo;
            LorvevelBaseMsg rspMsg;
            LorvevelLinkDeviceStatus linkDeviceStatus;
            if(LorvevelSdkManager.runningFlow == null) {
                logger.d(logTag, "state = mRunningFlow is null");
            }
            else {
                linkDeviceStatusList = new ArrayList<>();
                for(byte[] data : historyData) {
                    oldStatus = data[0];
                    newStatus = data[0];
                    // copyOfRange pads with zero bytes when a record is shorter than 37 bytes. A
                    // record shorter than 7 bytes throws, which ends the callback before any
                    // result is sent.
                    addr = Arrays.copyOfRange(data, 1, 7);
                    name = Arrays.copyOfRange(data, 7, 37);
                    linkDeviceStatus = new LorvevelLinkDeviceStatus(oldStatus, newStatus, addr, name);
                    linkDeviceStatusList.add(linkDeviceStatus);
                }
                linkHistoryInfo = new LorvevelLinkHistoryInfo(linkDeviceStatusList);
                rspMsg = new LorvevelBaseMsg();
                rspMsg.setMessageId(LorvevelMessageID.LINK_HISTORY);
                rspMsg.setMsgContent(linkHistoryInfo);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, rspMsg);
            }
        }

        // Reports the smart-switch state as a code: enabled becomes 2 and disabled becomes 1, the
        // same codes that doSetSmartSwitchStatus accepts.
        @Override
        public void onGameModeStateChanged(boolean enabled) {
            logger.d(logTag, "onGameModeStateChanged");
            if(LorvevelSdkManager.runningFlow == null) {
                logger.d(logTag, "state = mRunningFlow is null");
                return;
            }
            LorvevelBaseMsg rspMsg = new LorvevelBaseMsg();
            rspMsg.setMessageId(LorvevelMessageID.SMART_SWITCH_STATUS);
            rspMsg.setMsgContent(enabled ? 2 : 1);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, rspMsg);
        }

        // Caches the state before anything else, so doSetPairingMode can compare against it even
        // when the report arrived as an unsolicited push. With a running request the state becomes
        // that request's result; otherwise it is pushed globally.
        @Override
        public void onPairingModeState(byte stats) {
            logger.d(logTag,"function = notifyPairingModeState: state: " + HexUtil.toHexByte(stats));

            pairingModeState = stats;
            LorvevelBaseMsg rspMsg = new LorvevelBaseMsg();
            rspMsg.setMessageId(LorvevelMessageID.PAIRING_MODE_STATE);
            rspMsg.setMsgContent(pairingModeState);
            if(LorvevelSdkManager.runningFlow == null) {
                logger.d(logTag, "state = mRunningFlow is null");
                updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, rspMsg);
            }
            else {
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, rspMsg);
            }
        }

        // Handles a generic notification carrying a byte[]. Pairing-mode state uses byte 0. Link
        // status uses byte 0 as old status, byte 1 as new status, bytes 2-7 as address and bytes
        // 8-37 as name. Other types are ignored. A non-byte[] object or a too-short array throws
        // inside the try and is only logged.
        @Override
        public void onDataChanged(int s, Object obj) {
            logger.d(logTag, "function = notifyUpdateDeviceData");
            try {
                byte[] data = (byte[])obj;
                if(s == LorvevelDeviceOperationNotifyType.NOTIFY_PAIRING_MODE_STATE.getValue())
                    onPairingModeState(data[0]);
                else if(s == LorvevelDeviceOperationNotifyType.NOTIFY_DEVICE_LINK_STATUS.getValue()) {
                    onLinkDeviceStatus(data[0], data[1], Arrays.copyOfRange(data, 2, 8), Arrays.copyOfRange(data, 8, 38));
                }
            } catch (Exception e) {
                logger.e(e);
            }
        }

        // Merges a link change into linkDeviceStatusList, matching addresses by content with
        // Arrays.equals and updating the stored statuses in place. When the address is known and
        // name is null, the reported object reuses the cached name. An unknown address is reported
        // with the given name and appended, but only if a link-history read has already created
        // the list.
        @Override
        public void onLinkDeviceStatus(byte ddtStatus, byte newStatus, byte[] address, byte[] name) {
            logger.d(logTag,"function = notifyLinkDeviceStatus: oldStatus: " + HexUtil.toHexByte(ddtStatus) + "; newStatus: " + HexUtil.toHexByte(newStatus));
            LorvevelLinkDeviceStatus linkDeviceStatus = null;
            LorvevelBaseMsg rspMsg = null;
            LorvevelLinkDeviceStatus tempStatus;
            if(linkDeviceStatusList != null)
                for(int i = 0; i< linkDeviceStatusList.size(); i++){
                    tempStatus = linkDeviceStatusList.get(i);
                    if(Arrays.equals(tempStatus.getAddress(), address)) {
                        if(name == null)
                            linkDeviceStatus = new LorvevelLinkDeviceStatus(ddtStatus, newStatus, address, linkDeviceStatusList.get(i).getName());
                        tempStatus.setOldStatus(ddtStatus);
                        tempStatus.setNewStatus(newStatus);
                        break;
                    }
                }
            if(linkDeviceStatus == null) {
                linkDeviceStatus = new LorvevelLinkDeviceStatus(ddtStatus, newStatus, address, name);
                if(linkDeviceStatusList != null)
                    linkDeviceStatusList.add(new LorvevelLinkDeviceStatus(ddtStatus, newStatus, address, name));
            }
            rspMsg = new LorvevelBaseMsg();
            rspMsg.setMessageId(LorvevelMessageID.LINK_DEVICE_STATUS);
            rspMsg.setMsgContent(linkDeviceStatus);
            if(LorvevelSdkManager.runningFlow == null) {
                logger.d(logTag, "state = mRunningFlow is null");
                updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, rspMsg);
            }
            else {
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, rspMsg);
            }
        }

        // fromClass is the simple class name of the command that succeeded. Which branch finishes
        // a name change depends on isPartnerExisting. Without a partner, the DeviceNameCommand
        // success ends the request; with a partner, only the DeviceNameRelayCommand success does,
        // matching the flag passed to setClassicDeviceName. The reported name is the one that was
        // requested, not one read back.
        @Override
        public void OnRespSuccess(String fromClass) {

            LorvevelBaseMsg rspMsg = null;
            if(LorvevelSdkManager.runningFlow == null) {
                logger.d(logTag, "state = mRunningFlow is null");
                return;
            }
            if(fromClass.equals(DeviceNameCommand.class.getSimpleName()) && !isPartnerExisting) {
                logger.d(logTag, "OnRespSuccess - SetClassicDeviceName");
                rspMsg = new LorvevelBaseMsg();
                rspMsg.setMessageId(LorvevelMessageID.DEVICE_NAME);
                if(LorvevelSdkManager.runningFlow != null)
                    rspMsg.setMsgContent((String)LorvevelSdkManager.runningFlow.getParams().get(keyDeviceName));
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, rspMsg);
            } else if(fromClass.equals(FindMeCommand.class.getSimpleName())) {
                logger.d(logTag, "OnRespSuccess - MmiStageFindMe");

                LorvevelMyBudsInfo myBudsInfo = new LorvevelMyBudsInfo();
                if(LorvevelSdkManager.runningFlow != null) {
                    // The requested channel and behaviour are copied into targetDeviceChannel and
                    // targetBehavior only on success, so doGetFindMyBuds reports the last find-me
                    // that succeeded.
                    targetDeviceChannel = (int)LorvevelSdkManager.runningFlow.getParams().get(keyDeviceChannel);
                    targetBehavior = (int)LorvevelSdkManager.runningFlow.getParams().get(keyBehavior);
                    myBudsInfo.setTargetDeviceChannel(targetDeviceChannel);
                    myBudsInfo.setBehavior(targetBehavior);
                }

                rspMsg = new LorvevelMyBudsMsg(myBudsInfo);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, rspMsg);
            } else if(isPartnerExisting && fromClass.equals(DeviceNameRelayCommand.class.getSimpleName())) {
                logger.d(logTag, "OnRespSuccess - SetClassicDeviceNameRelay");
                rspMsg = new LorvevelBaseMsg();
                rspMsg.setMessageId(LorvevelMessageID.DEVICE_NAME);
                if(LorvevelSdkManager.runningFlow != null)
                    rspMsg.setMsgContent((String)LorvevelSdkManager.runningFlow.getParams().get(keyDeviceName));
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, rspMsg);
            } else if(fromClass.equals(MmiStageWriteFullNvkey.class.getSimpleName())) {
                logger.d(logTag, "OnRespSuccess - MmiStage_WriteNV");

                // The NV write is the last step of a saving SET_ANC_SETTINGS request
                // (saveAncSettingToNv), so that request completes here with the cached ANC state.
                // A successful write during any other request type is ignored.
                if(LorvevelSdkManager.runningFlow.getType() == SET_ANC_SETTINGS) {
                    LinkedList<LorvevelAncSettings> settingsList = new LinkedList<>();
                    settingsList.add(ancSettings);
                    rspMsg = new LorvevelAncStatusMsg(settingsList);
                    updateResult(LorvevelStatusCode.STATUS_SUCCESS, rspMsg);
                }
            }
        }

        // Handles unsolicited status changes, each passed to updateGlobalResult whether or not a
        // request is running. Each battery module carries one level, so the other two levels are
        // sent as -1. Modules not listed are ignored.
        @Override
        public void onDeviceStatusUpdated(int moduleId, int value) {
            logger.d(logTag, "function = notifyUpdateDeviceStatus");
            LorvevelBaseMsg rspMsg;
            if(moduleId == LorvevelNotifyModuleId.NOTIFY_ANC_STATUS.getValue()) {
                ancSettings.setAncPassthruFilter(value);
                // value is a device filter number, so it is mapped to the UI filter ordinal before
                // the gain is chosen. ANC filters report the cached ANC gain, passthrough filters
                // report the cached passthrough gain, and anything else reports 0.0. Example:
                // value 10 maps to PassThrough2 and reports getPassthruGain().
                int filter = currentAncFilterIndex();
                LinkedList<LorvevelAncSettings> settingsList = new LinkedList<>();
                LorvevelAncSettings settings = new LorvevelAncSettings();
                settings.setFilter(filter);
                double gain;
                if(filter == LorvevelAncSettings.UI_ANC_FILTER.ANC1.ordinal()
                        || filter == LorvevelAncSettings.UI_ANC_FILTER.ANC2.ordinal()
                        || filter == LorvevelAncSettings.UI_ANC_FILTER.ANC3.ordinal()
                        || filter == LorvevelAncSettings.UI_ANC_FILTER.ANC4.ordinal()) {
                    gain = ancSettings.getAncGain();
                } else if(filter == LorvevelAncSettings.UI_ANC_FILTER.PassThrough1.ordinal()
                        || filter == LorvevelAncSettings.UI_ANC_FILTER.PassThrough2.ordinal()
                        || filter == LorvevelAncSettings.UI_ANC_FILTER.PassThrough3.ordinal()) {
                    gain = ancSettings.getPassthruGain();
                } else {
                    gain = 0.0;
                }
                settings.setGain(gain);
                settingsList.add(settings);
                rspMsg = new LorvevelAncStatusMsg(settingsList);
            } else if(moduleId == LorvevelNotifyModuleId.NOTIFY_AGENT_BATTERY.getValue()) {
                LorvevelBatteryInfo batteryInfo = new LorvevelBatteryInfo();
                batteryInfo.setMasterLevel(value);
                batteryInfo.setSlaveLevel(-1);
                batteryInfo.setBoxLevel(-1);
                LorvevelBaseMsg batteryMsg = new LorvevelBaseMsg();
                batteryMsg.setMessageId(LorvevelMessageID.BATTERY_STATUS);
                batteryMsg.setMsgContent(batteryInfo);
                updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, batteryMsg);
                return;
            } else if(moduleId == LorvevelNotifyModuleId.NOTIFY_PARTNER_BATTERY.getValue()) {
                LorvevelBatteryInfo batteryInfo = new LorvevelBatteryInfo();
                batteryInfo.setMasterLevel(-1);
                batteryInfo.setSlaveLevel(value);
                batteryInfo.setBoxLevel(-1);
                LorvevelBaseMsg batteryMsg = new LorvevelBaseMsg();
                batteryMsg.setMessageId(LorvevelMessageID.BATTERY_STATUS);
                batteryMsg.setMsgContent(batteryInfo);
                updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, batteryMsg);
                return;
            } else if(moduleId == LorvevelNotifyModuleId.NOTIFY_BOX_BATTERY.getValue()) {
                LorvevelBatteryInfo batteryInfo = new LorvevelBatteryInfo();
                batteryInfo.setMasterLevel(-1);
                batteryInfo.setSlaveLevel(-1);
                batteryInfo.setBoxLevel(value);
                LorvevelBaseMsg batteryMsg = new LorvevelBaseMsg();
                batteryMsg.setMessageId(LorvevelMessageID.BATTERY_STATUS);
                batteryMsg.setMsgContent(batteryInfo);
                updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, batteryMsg);
                return;
            } else if(moduleId == LorvevelNotifyModuleId.NOTIFY_AWS_STATE.getValue()) {
                // The TWS_STATUS push also sets isPartnerExisting inside updateGlobalResult. After
                // that, a GET_TWS_CONNECT_STATUS request with no listener is queued to read the
                // agent side and the partner again; its result reaches only the global
                // notifyGlobalRead path.
                LorvevelBaseMsg twsMsg = new LorvevelBaseMsg();
                twsMsg.setMessageId(LorvevelMessageID.TWS_STATUS);
                twsMsg.setMsgContent(value != 0);
                updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, twsMsg);
                LorvevelDeviceController.this.getTwsConnectStatus(null);
                return;
            } else if(moduleId == LorvevelNotifyModuleId.NOTIFY_TOUCH_STATE.getValue()) {
                rspMsg = new LorvevelBaseMsg();
                rspMsg.setMessageId(LorvevelMessageID.TOUCH_STATUS);
                rspMsg.setMsgContent(value);
            } else {
                return;
            }
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, rspMsg);
        }

        @Override
        public void onStatusFlag(byte protocol, boolean isBoth) {
            if(LorvevelSdkManager.runningFlow == null)
                logger.d(logTag, "state = mRunningFlow is null");
        }

        // Completes a running ANC set only when the requested filter param is 0, which is the
        // ancOff path in doSetAncSettings. For any other filter, the request is finished by
        // onTimeoutUpdated or by the NV write in OnRespSuccess. The running request must carry the
        // ANC filter param, or the unboxing cast throws.
        @Override
        public void onDeviceStatus(byte filterMode) {
            FlowRequest mRunningFlow = LorvevelSdkManager.runningFlow;
            if(mRunningFlow == null) {
                logger.d(logTag, "state = mRunningFlow is null");
                return;
            }
            int filter = (int)mRunningFlow.getParams().get(keyAncPassthruFilter);
            if(filter == 0) {
                LinkedList<LorvevelAncSettings> settingsList = new LinkedList<>();
                settingsList.add(ancSettings);
                LorvevelBaseMsg rspMsg = new LorvevelAncStatusMsg(settingsList);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, rspMsg);
            }
        }

        // Caches partner presence and mirrors it to the manager even when no request is running.
        // Only a running GET_TWS_CONNECT_STATUS request is completed here, with the flag as a
        // Boolean.
        @Override
        public void onEnabledChanged(boolean enabled) {
            logger.d(logTag,"function = notifyPartnerIsExisting");
            isPartnerExisting = enabled;
            // The manager's partnerExists flag mirrors partner presence; updateGlobalResult sets it the
            // same way.
            LorvevelSdkManager.getInstance().partnerExists = isPartnerExisting;
            if(LorvevelSdkManager.runningFlow == null) {
                logger.d(logTag, "state = mRunningFlow is null");
                return;
            }
            if(LorvevelSdkManager.runningFlow != null && LorvevelSdkManager.runningFlow.getType() == GET_TWS_CONNECT_STATUS) {
                LorvevelBaseMsg rspMsg = new LorvevelBaseMsg();
                rspMsg.setMessageId(LorvevelMessageID.TWS_STATUS);
                rspMsg.setMsgContent(isPartnerExisting);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, rspMsg);
            }
        }

        // Ends the running request with STATUS_TIMEOUT. The message reuses that request's own
        // message ID and carries a text naming the flow type.
        @Override
        public void onResponseTimeout() {
            LorvevelBaseMsg rspMsg = null;
            LorvevelStatusCode status;
            if (LorvevelSdkManager.runningFlow == null) {
                logger.d(logTag, "state = mRunningFlow is null");
                return;
            }
            if(LorvevelSdkManager.runningFlow != null) {
                logger.d(logTag, "onResponseTimeout: " + LorvevelSdkManager.runningFlow.getType());
                rspMsg = new LorvevelBaseMsg();
                rspMsg.setMessageId(LorvevelSdkManager.runningFlow.getMessageId());
                rspMsg.setMsgContent("TIMEOUT: " + LorvevelSdkManager.runningFlow.getType());
            }
            status = LorvevelStatusCode.STATUS_TIMEOUT;
            updateResult(status, rspMsg);
        }

        // Works like the timeout handler, but ends the request with STATUS_FAIL and puts the stop
        // reason in the text.
        @Override
        public void onStopped(String reason) {
            LorvevelBaseMsg rspMsg = null;
            LorvevelStatusCode status;
            logger.d(logTag, "onStopped: " + reason);
            if (LorvevelSdkManager.runningFlow == null) {
                logger.d(logTag, "state = mRunningFlow is null");
                return;
            }
            if(LorvevelSdkManager.runningFlow != null) {
                logger.d(logTag, "onStopped: " + LorvevelSdkManager.runningFlow.getType());
                rspMsg = new LorvevelBaseMsg();
                rspMsg.setMessageId(LorvevelSdkManager.runningFlow.getMessageId());
                rspMsg.setMsgContent("FAIL: " + reason);
            }
            status = LorvevelStatusCode.STATUS_FAIL;
            updateResult(status, rspMsg);
        }

        // Only stores the status byte in ancStatusByte; nothing is sent to any listener.
        @Override
        public void onStateReported(byte status) {
            ancStatusByte = status;
            if(LorvevelSdkManager.runningFlow == null) {
                logger.d(logTag, "state = mRunningFlow is null");
            }
        }

        // Reports the state byte as state + 1, so 0 becomes 1 and 1 becomes 2, matching the codes
        // used by onGameModeStateChanged.
        @Override
        public void onGameModeState(byte state) {
            logger.d(logTag, "function = notifyGameModeState");
            if(LorvevelSdkManager.runningFlow == null) {
                logger.d(logTag, "state = mRunningFlow is null");
                return;
            }
            LorvevelBaseMsg rspMsg = new LorvevelBaseMsg();
            rspMsg.setMessageId(LorvevelMessageID.SMART_SWITCH_STATUS);
            rspMsg.setMsgContent(state + 1);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, rspMsg);
        }

        // Keeps isAgentRight even when no request is running, because OnSealing, the
        // environment-detection callbacks, isValidForRole and doResetGestureStatus read it to swap
        // or check sides. The device channels are updated only while a request is running. No
        // result is sent here; a TWS status request is finished by onEnabledChanged.
        @Override
        public void onFlagUpdated(boolean enable) {
            logger.d(logTag,"function = notifyAgentIsRight: " + enable);
            isAgentRight = enable;
            // The manager's agentIsRight flag mirrors isAgentRight.
            LorvevelSdkManager.getInstance().agentIsRight = isAgentRight;
            if(LorvevelSdkManager.runningFlow == null) {
                logger.d(logTag, "state = mRunningFlow is null");
                return;
            }

            // With the agent on the right, the partner is put on the left, and the reverse.
            if(isAgentRight) {
                primaryDevice.setChannel(AudioChannel.STEREO_RIGHT);
                partnerDevice.setChannel(AudioChannel.STEREO_LEFT);
            } else {
                primaryDevice.setChannel(AudioChannel.STEREO_LEFT);
                partnerDevice.setChannel(AudioChannel.STEREO_RIGHT);
            }

        }

        // Completes gesture and multi-AI sets once the devices have reloaded their NV.
        @Override
        public void onReloadNv(byte role, boolean status) {
            logger.d(logTag, "function = notifyReloadNv");
            FlowRequest mRunningFlow = LorvevelSdkManager.runningFlow;
            if(mRunningFlow == null) {
                logger.d(logTag, "state = mRunningFlow is null");
                return;
            }
            if(mRunningFlow.getType() == SET_GESTURE_STATUS || LorvevelSdkManager.runningFlow.getType() == RESET_GESTURE_STATUS) {
                logger.d(logTag, "notifyReloadNv: SetGestureInfo status= " + status + ", role= " + HexUtil.toHexByte(role));
                // agent answers alone when there is no partner; otherwise the partner answers last
                boolean roleOK = role == DeviceRole2.AGENT.getId() ? !isPartnerExisting : role == DeviceRole2.PARTNER.getId();
                // For gestures, only the deciding role's reply counts. A failed reload from that
                // role fails the request; a successful one makes the pending list the saved list
                // and returns it.
                if(roleOK) {
                    if(!status) {
                        String errMsg = "SetGestureInfo has wrong status =" + status;
                        logger.d(logTag, "notifySetGestureInfo: " + errMsg);
                        failFlow(LorvevelSdkManager.runningFlow, errMsg);
                        return;
                    }
                    // This assigns the same list object, so saved and pending stay aliased until
                    // one of them is reassigned; a later clear() on either list empties both.
                    GestureStore.savedGestures = GestureStore.pendingGestures;
                    LorvevelBaseMsg rspMsg = new LorvevelGestureMsg(toGestureSettings(GestureStore.pendingGestures));
                    updateResult(LorvevelStatusCode.STATUS_SUCCESS, rspMsg);
                }
            } else if(mRunningFlow.getType() == SET_MULTI_AI_STATUS) {
                // The partner's reload is only recorded; the agent's, after it, completes the set.
                if(role == DeviceRole2.PARTNER.getId() && status) {
                    isMultiAiPending = true;
                    return;
                }
                // With a partner, the agent's success completes the set only after the partner's
                // success has set isMultiAiPending. Every other combination fails the request,
                // including an agent reply that arrives first and any failed reload. Example:
                // partner OK then agent OK reports multiAiIndex, while agent OK alone, with a
                // partner present, fails.
                if(role == DeviceRole2.AGENT.getId() && status && (!isPartnerExisting || isMultiAiPending)) {
                    LorvevelBaseMsg rspMsg = new LorvevelBaseMsg();
                    rspMsg.setMessageId(LorvevelMessageID.MULTI_AI_STATUS);
                    rspMsg.setMsgContent(multiAiIndex);
                    updateResult(LorvevelStatusCode.STATUS_SUCCESS, rspMsg);
                } else {
                    failFlow(LorvevelSdkManager.runningFlow, "Set AI setting then reload Nv failed.");
                }
            }
        }

        // Handles the reply to a custom command, whose raw bytes become the result. There is no
        // runningFlow check here.
        @Override
        public void onDataReceived(byte[] data) {
            LorvevelBaseMsg rspMsg = null;
            rspMsg = new LorvevelBaseMsg();
            rspMsg.setMessageId(LorvevelMessageID.SEND_CUSTOM_CMD);
            rspMsg.setMsgContent(data);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, rspMsg);
        }

        // Stores raw ANC data in the cached settings while a request is running; nothing is sent.
        @Override
        public void onRawData(byte[] data) {
            if (LorvevelSdkManager.runningFlow == null) {
                logger.d(logTag, "state = mRunningFlow is null");
                return;
            }
            ancSettings.setAncData(data);
        }

        // Handles the result of a share-mode set. Status 0 succeeds with STATE_SET_SUCCESS; any
        // other status fails the request and shows the status in hex.
        @Override
        public void onSetShareModeStatus(byte status) {
            logger.d(logTag, "function = notifySetShareModeStatus: " + HexUtil.toHexByte(status));

            FlowRequest mRunningFlow = LorvevelSdkManager.runningFlow;
            if(mRunningFlow == null) {
                logger.d(logTag, "state = mRunningFlow is null");
                return;
            }

            if(status != 0x00) {
                failFlow(mRunningFlow, "Failed to set share mode: status= " + HexUtil.toHexByte(status));
            } else {
                LorvevelShareModeInfo updateInfo = new LorvevelShareModeInfo(LorvevelShareModeInfo.ShareModeState.STATE_SET_SUCCESS);
                LorvevelBaseMsg rspMsg = new LorvevelBaseMsg();
                rspMsg.setMessageId(LorvevelMessageID.SHARE_MODE_STATE);
                rspMsg.setMsgContent(updateInfo);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, rspMsg);
            }
        }

        // Caches the state before routing, so doSetShareMode can compare against it. This is how
        // the GET_SHARE_MODE_STATE request, queued first by setShareMode, feeds the set that
        // follows it.
        @Override
        public void onShareModeState(byte state) {
            logger.d(logTag,"function = notifyShareModeState: state: " + HexUtil.toHexByte(state));

            shareModeState = state;
            LorvevelShareModeInfo sharingInfo = new LorvevelShareModeInfo(state);
            LorvevelBaseMsg rspMsg = new LorvevelBaseMsg();
            rspMsg.setMessageId(LorvevelMessageID.SHARE_MODE_STATE);
            rspMsg.setMsgContent(sharingInfo);
            if(LorvevelSdkManager.runningFlow == null) {
                logger.d(logTag, "state = mRunningFlow is null");
                updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, rspMsg);
            }
            else {
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, rspMsg);
            }
        }

        // Only caches the filter number and the ANC gain; onLengthChanged reads both when it
        // builds the ANC read result. Example: level 75 with ancMode 2 stores gain 0.75 and device
        // filter 2.
        @Override
        public void onValueChanged(byte ancMode, short level) {
            logger.d(logTag, "function = notifyAncStatus");

            if(LorvevelSdkManager.runningFlow == null) {
                logger.d(logTag, "state = mRunningFlow is null");
                return;
            }

            // The device reports the gain in hundredths, so 125 becomes 1.25.
            ancSettings.setAncGain(level/100.0);
            ancSettings.setAncPassthruFilter(ancMode);
        }

        @Override
        public void onStateChanged(byte status) {
            ancStatusByte = status;
            if(LorvevelSdkManager.runningFlow == null) {
                logger.d(logTag, "state = mRunningFlow is null");
            }
        }

        // Finishes an ANC set that is not being saved, returning the cached settings. When the
        // settings are being saved, the request instead waits for the NV write success in
        // OnRespSuccess.
        @Override
        public void onTimeoutUpdated(short timeMinutes) {
            logger.d(logTag, "function = notifySetAncPassThruGain");
            if(LorvevelSdkManager.runningFlow == null) {
                logger.d(logTag, "state = mRunningFlow is null");
                return;
            }
            LorvevelBaseMsg rspMsg;
            if(!ancSettings.getSaveOrNot()) {
                LinkedList<LorvevelAncSettings> settingsList = new LinkedList<>();
                settingsList.add(ancSettings);
                rspMsg = new LorvevelAncStatusMsg(settingsList);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, rspMsg);
            }
        }

        // Last step of an ANC read. It stores the passthrough gain, turns the cached device filter
        // into the UI ordinal, and sets that filter and its gain on the cached settings before
        // returning them. Example: cached filter 9 with ancSlot 120 gives PassThrough1, with
        // whatever gain queryGain returns for it.
        @Override
        public void onLengthChanged(short ancSlot) {
            logger.d(logTag, "function = notifyGetPassThruGain");
            if(LorvevelSdkManager.runningFlow == null) {
                logger.d(logTag, "state = mRunningFlow is null");
                return;
            }
            // Also in hundredths, as in onValueChanged.
            ancSettings.setPassthruGain(ancSlot/100.0);
            int ancPassThruFilter= currentAncFilterIndex();
            double ancPassThruGain = ancSettings.queryGain(ancPassThruFilter);
            ancSettings.setFilter(ancPassThruFilter);
            ancSettings.setGain(ancPassThruGain);
            LinkedList<LorvevelAncSettings> settingsList = new LinkedList<>();
            settingsList.add(ancSettings);
            LorvevelBaseMsg rspMsg = new LorvevelAncStatusMsg(settingsList);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, rspMsg);
        }

        // Stores a device name on the agent or the partner object, chosen by role; an empty name
        // is kept only when isLocal is true. Nothing is sent here, because the device-info result
        // is built in OnDeviceNameUpdated.
        @Override
        public void onInfoUpdated(byte deviceRole, boolean isPaired, boolean isLocal, String deviceName) {

            logger.d(logTag, "function = notifyDeviceName, variable = role: " + deviceRole + "; deviceName: " + deviceName + "; isDefault: " + isLocal);
            if(LorvevelSdkManager.runningFlow == null) {
                logger.d(logTag, "state = mRunningFlow is null");
                return;
            }
            if(deviceName.length() == 0 && !isLocal){
                return;
            }
            if(deviceRole == DeviceRole2.AGENT.getId())
                primaryDevice.setDeviceName(deviceName);
            else
                partnerDevice.setDeviceName(deviceName);

        }

        // Stores fwVer as the firmware version of the device for that role. Like onInfoUpdated, it
        // only fills the objects that OnDeviceNameUpdated later returns.
        @Override
        public void onNameChanged(byte deviceRole, String fwVer) {
            logger.d(logTag, "function = notifyFwInfo, variable = role: " + deviceRole);
            if(LorvevelSdkManager.runningFlow == null) {
                logger.d(logTag, "state = mRunningFlow is null");
                return;
            }

            if(deviceRole == DeviceRole2.AGENT.getId())
                primaryDevice.setFirmwareVer(fwVer);
            else
                partnerDevice.setFirmwareVer(fwVer);

        }

        @Override
        public void OnModeEnabled(byte mode, boolean supported) {
            logger.d(logTag, "function = notifySetVaIndex");
            if(LorvevelSdkManager.runningFlow == null) {
                logger.d(logTag, "state = mRunningFlow is null");
            }
        }

        // Handles multi-AI read replies, one per role. The agent's index is remembered in vaIndex
        // and, with no partner, returned at once. With a partner, the partner's reply decides: a
        // missing setting or an index that differs from the agent's fails, and a match returns it.
        // Example: agent 2 then partner 2 returns 2, while agent 2 then partner 3 fails. A partner
        // reply that arrives before the agent's is compared with the previous vaIndex.
        @Override
        public void OnTaskResult(byte role, boolean enable, byte vaIndex) {
            LorvevelBaseMsg rspMsg;
            rspMsg = null;
            logger.d(logTag, "function = notifyGetVaIndex");
            if(LorvevelSdkManager.runningFlow == null) {
                logger.d(logTag, "state = mRunningFlow is null");
                return;
            }
            if(role == DeviceRole2.AGENT.getId()) {
                if(!enable) {
                    logger.d(logTag, "notifyGetVaIndex: Agent doesn't exist AI setting.");
                    return;
                }
                if(!isPartnerExisting) {
                    rspMsg = new LorvevelBaseMsg();
                    rspMsg.setMessageId(LorvevelMessageID.MULTI_AI_STATUS);
                    rspMsg.setMsgContent((int)vaIndex);
                    updateResult(LorvevelStatusCode.STATUS_SUCCESS, rspMsg);
                }
                LorvevelDeviceController.this.vaIndex = vaIndex;
            } else if(role == DeviceRole2.PARTNER.getId()) {
                if(!enable) {
                    logger.d(logTag, "notifyGetVaIndex: " + "Partner doesn't exist AI setting.");
                    failFlow(LorvevelSdkManager.runningFlow, "Partner doesn't exist AI setting.");
                    return;
                }
                if(vaIndex == LorvevelDeviceController.this.vaIndex) {
                    rspMsg = new LorvevelBaseMsg();
                    rspMsg.setMessageId(LorvevelMessageID.MULTI_AI_STATUS);
                    rspMsg.setMsgContent((int)vaIndex);
                    updateResult(LorvevelStatusCode.STATUS_SUCCESS, rspMsg);
                } else {
                    logger.d(logTag, "notifyGetVaIndex: " + "Agent and Partner have the different AI setting.");
                    failFlow(LorvevelSdkManager.runningFlow, "Agent and Partner have the different AI setting.");
                }
            }
        }

        // Fills the vendor ID, the product ID and the third ID (also set from pid) for the role,
        // then delivers the device-info list. Without a partner, the list holds the agent alone;
        // with a partner, the agent's reply only stores, and the partner's reply returns both
        // devices.
        @Override
        public void OnDeviceNameUpdated(byte role, String vid, String pid) {
            logger.d(logTag, "function = notifyFwInfo, variable = role: " + role);
            LorvevelBaseMsg rspMsg;
            if(role == DeviceRole2.AGENT.getId()) {
                primaryDevice.setDeviceVid(vid);
                primaryDevice.setDevicePid(pid);
                primaryDevice.setDeviceMid(pid);
                if(isPartnerExisting) {
                    return;
                }
                LinkedList<LorvevelDevice> deviceList = new LinkedList<>();
                deviceList.add(primaryDevice);
                rspMsg = new LorvevelDeviceInfoMsg(deviceList);
            } else {
                partnerDevice.setDeviceVid(vid);
                partnerDevice.setDevicePid(pid);
                partnerDevice.setDeviceMid(pid);
                LinkedList<LorvevelDevice> deviceList = new LinkedList<>();
                deviceList.add(primaryDevice);
                deviceList.add(partnerDevice);
                rspMsg = new LorvevelDeviceInfoMsg(deviceList);
            }
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, rspMsg);
        }

        // Answers a running GET_GESTURE_STATUS from GestureStore.savedGestures, which
        // doGetGestureStatus cleared before the request. Only the last expected role decides: the
        // agent when there is no partner, otherwise the partner; earlier replies pass through
        // without a result. gestureId picks what is returned: ALL gives the whole list, RIGHT_ALL
        // the even ids, LEFT_ALL the odd ids, and any other value the first entry with that id.
        @Override
        public void onListUpdated(byte role, boolean status, List<GestureInfo> gesture) {
            logger.d(logTag, "function = notifyGetKeyMap");
            LorvevelBaseMsg rspMsg = null;

            if(LorvevelSdkManager.runningFlow == null) {
                logger.d(logTag, "state = mRunningFlow is null");
                return;
            }

            if(LorvevelSdkManager.runningFlow != null && LorvevelSdkManager.runningFlow.getType() == GET_GESTURE_STATUS) {
                boolean roleOK = false;
                if(role == DeviceRole2.AGENT.getId()) {
                    if(!isPartnerExisting)
                        roleOK = true;
                }
                else if(role == DeviceRole2.PARTNER.getId()) {
                    roleOK = true;
                }
                if(roleOK && !status) {
                    String errMsg = "GetGestureInfo has wrong status = " + status;
                    logger.d(logTag,"notifyGetGestureInfo: " + errMsg);
                    failFlow(LorvevelSdkManager.runningFlow, errMsg);
                    return;
                }
                int gestureId = (int)LorvevelSdkManager.runningFlow.getParams().get(keyGesture);
                List<GestureInfo> gestureList = new ArrayList<>();
                if(gestureId == LorvevelGestureSettings.ALL) {
                    if(roleOK) {
                        logger.d(logTag,"GetGestureInfo: return all gesture info = " + gestureListToString(GestureStore.savedGestures));
                        rspMsg = new LorvevelGestureMsg(toGestureSettings(GestureStore.savedGestures));
                        updateResult(LorvevelStatusCode.STATUS_SUCCESS, rspMsg);
                    }
                } else if(gestureId == LorvevelGestureSettings.RIGHT_ALL || gestureId == LorvevelGestureSettings.LEFT_ALL) {
                    if(roleOK) {
                        // Example: saved ids 0, 1, 2 and 3 give 0 and 2 for RIGHT_ALL, and 1 and 3
                        // for LEFT_ALL. An empty selection fails the request.
                        int parity = gestureId == LorvevelGestureSettings.RIGHT_ALL ? 0 : 1;
                        for(int i = 0;i < GestureStore.savedGestures.size() ;i++) {
                            if(GestureStore.savedGestures.get(i).getGestureId()%2 == parity) {
                                GestureInfo thisGesture = new GestureInfo();
                                thisGesture.setGestureId(GestureStore.savedGestures.get(i).getGestureId());
                                thisGesture.setActionId(GestureStore.savedGestures.get(i).getActionId());
                                gestureList.add(thisGesture);
                            }
                        }
                        if (gestureList.size() > 0) {
                            logger.d(logTag, "GetGestureInfo: total gesture info = " + gestureListToString(GestureStore.savedGestures));
                            logger.d(logTag, "GetGestureInfo: returned gesture info = " + gestureListToString(gestureList));
                            rspMsg = new LorvevelGestureMsg(toGestureSettings(gestureList));
                            updateResult(LorvevelStatusCode.STATUS_SUCCESS, rspMsg);
                        }
                        else {
                            String errMsg = "It can't get corresponding gesture action id.";
                            logger.d(logTag,"notifyGetGestureInfo: " + errMsg);
                            failFlow(LorvevelSdkManager.runningFlow, errMsg);
                            return;
                        }
                    }
                } else {
                    if(roleOK) {
                        for(int i = 0;i < GestureStore.savedGestures.size() ;i++) {
                            // Copies only the id and action of the first match; any later entries
                            // with the same id are not returned.
                            if(GestureStore.savedGestures.get(i).getGestureId() == gestureId) {
                                GestureInfo thisGesture = new GestureInfo();
                                thisGesture.setGestureId(GestureStore.savedGestures.get(i).getGestureId());
                                thisGesture.setActionId(GestureStore.savedGestures.get(i).getActionId());
                                gestureList.add(thisGesture);
                                logger.d(logTag,"GetGestureInfo: total gesture info = " + gestureListToString(GestureStore.savedGestures));
                                logger.d(logTag,"GetGestureInfo: returned gesture info = " + gestureListToString(gestureList));
                                rspMsg = new LorvevelGestureMsg(toGestureSettings(gestureList));
                                updateResult(LorvevelStatusCode.STATUS_SUCCESS, rspMsg);
                                return;
                            }
                        }
                        String errMsg = "It can't get corresponding gesture action id.";
                        logger.d(logTag,"notifyGetGestureInfo: " + errMsg);
                        failFlow(LorvevelSdkManager.runningFlow, errMsg);
                        return;
                    }
                }
            }
        }

        // Stores each battery level on the device for its role. Without a partner, the agent's
        // reply is final and the partner level is forced to -1. With a partner, the partner's
        // reply, which doGetBatteryInfo asks for second, completes a GET_BATTERY_INFO request with
        // both levels. The box level is not set here.
        @Override
        public void OnBattery(byte role, byte batteryLevel) {
            logger.d(logTag, "function = OnBattery, variable = role: " + role + "; level: " + batteryLevel);
            if(LorvevelSdkManager.runningFlow == null) {
                logger.d(logTag, "state = mRunningFlow is null");
                return;
            }
            boolean roleOK = false;
            if(role == DeviceRole2.AGENT.getId() && !isPartnerExisting)
                roleOK = true;
            else if(role == DeviceRole2.PARTNER.getId())
                roleOK = true;

            LorvevelDevice device = role == DeviceRole2.AGENT.getId() ? primaryDevice : partnerDevice;
            device.setBatteryInfo(batteryLevel);//set master or slave's battery
            // With no partner, its level is reported as -1 (not read).
            if(roleOK && role == DeviceRole2.AGENT.getId())
                partnerDevice.setBatteryInfo((byte) -1);

            if(roleOK)
                if(LorvevelSdkManager.runningFlow.getType() == GET_BATTERY_INFO) {
                    LorvevelBatteryInfo batteryInfo = new LorvevelBatteryInfo();
                    batteryInfo.setMasterLevel(primaryDevice.getBatteryInfo());
                    batteryInfo.setSlaveLevel(partnerDevice.getBatteryInfo());
                    LorvevelBaseMsg rspMsg = new LorvevelBaseMsg();
                    rspMsg.setMessageId(LorvevelMessageID.BATTERY_STATUS);
                    rspMsg.setMsgContent(batteryInfo);
                    updateResult(LorvevelStatusCode.STATUS_SUCCESS, rspMsg);
                }
        }

        // Handles a leak-detection result. Any non-zero status fails the request, and only
        // sealType 0 is handled. Its data must be exactly 3 bytes starting with 0x01. Byte 1
        // follows the agent's side and byte 2 the partner's, and each is placed on the right or
        // left according to isAgentRight. Null data fails the request.
        @Override
        public void OnSealing(byte sealType, byte status, byte[] data, DeviceRole2 role) {
            logger.d(logTag, "function = notifyLeakageDetectionStatus");
            if(LorvevelSdkManager.runningFlow == null) {
                logger.d(logTag, "state = mRunningFlow is null");
                return;
            }
            if(status != 0x00) {
                String errMsg = "Status is wrong: " + status;
                logger.d(logTag,"notifyLeakageDetectionStatus: " + errMsg);
                failFlow(LorvevelSdkManager.runningFlow, errMsg);
                return;
            }
            if(sealType == 0x00) {
                if(data != null) {
                    if(data[0] == 0x01 && data.length == 3) {
                        LorvevelSealingInfo sealingInfo = new LorvevelSealingInfo();
                        if(isAgentRight) {
                            sealingInfo.setRightSealing(data[1] != 0x00 ? (int)data[1]:0);
                            sealingInfo.setLeftSealing(data[2] != 0x00 ? (int)data[2]:0);
                        } else {
                            sealingInfo.setLeftSealing(data[1] != 0x00 ? (int)data[1]:0);
                            sealingInfo.setRightSealing(data[2] != 0x00 ? (int)data[2]:0);
                        }
                        LorvevelBaseMsg rspMsg = new LorvevelBaseMsg();
                        rspMsg.setMessageId(LorvevelMessageID.SEALING_STATUS);
                        rspMsg.setMsgContent(sealingInfo);
                        updateResult(LorvevelStatusCode.STATUS_SUCCESS, rspMsg);
                    }
                } else {
                    String errMsg = "Responsed data is invaid.";
                    logger.d(logTag,"notifyLeakageDetectionStatus: " + errMsg);
                    failFlow(LorvevelSdkManager.runningFlow, errMsg);
                }
            }
        }
    };


    /**
     * Receives environment-detection replies from envDetectionManager. Its timeout and stop
     * handlers end the running request the same way deviceListener's do.
     */
    public AncUserTriggerListener environmentListener = new AncUserTriggerListener() {
        @Override
        public void onAncStateChanged(byte byteDataLength, byte mode, byte value) {

        }

        @Override
        public void onGainChanged(byte byteDataLength, short value) {

        }

        @Override
        public void onParamSetChanged(AncParamSet result) {

        }

        @Override
        public void onModeChanged(byte value) {

        }

        @Override
        public void onEnvironmentMessage(String source) {

        }

        // Pushes unsolicited detection info globally, with the two gains ordered by isAgentRight.
        // When the agent is right the order is partner then agent; otherwise it is agent then
        // partner, matching onEnvironmentDetectionInfo. A non-AncDeviceData object throws
        // ClassCastException, which is not caught here.
        @Override
        public void onDataChanged(int s, Object obj) {
            if(s == LorvevelNotifyModuleId.NOTIFY_ENVIRONMENT_DETECTION_INFO.getValue()) {
                LorvevelBaseMsg rspMsg = new LorvevelBaseMsg();
                rspMsg.setMessageId(LorvevelMessageID.ENVIRONMENT_DETECTION_INFO);

                AncDeviceData myInfo = (AncDeviceData) obj;
                LorvevelEnvironmentDetectionInfo envDetectionInfo = isAgentRight ?
                        new LorvevelEnvironmentDetectionInfo(
                                myInfo.getDetectionState(),
                                myInfo.getEnvironmentLevel(),
                                myInfo.getStrengthLevel(),
                                myInfo.getPartnerGain(),
                                myInfo.getAgentGain()):
                        new LorvevelEnvironmentDetectionInfo(
                                myInfo.getDetectionState(),
                                myInfo.getEnvironmentLevel(),
                                myInfo.getStrengthLevel(),
                                myInfo.getAgentGain(),
                                myInfo.getPartnerGain());
                rspMsg.setMsgContent(envDetectionInfo);
                updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, rspMsg);
            }
        }

        // cmd is a result code: 0 succeeds, and any non-zero code fails with the errorMessageOf
        // text. For a status get or set, the status byte becomes the result. For an info get, only
        // a failure ends the request here; success is left to the info reply, which
        // doGetEnvironmentDetectionInfo asks for second. Example: cmd 1 gives STATUS_FAIL with
        // "Please turn on ANC.".
        @Override
        public void onEnvironmentDetectionStatus(byte cmd, byte status) {

            LorvevelStatusCode statusCode = null;
            LorvevelBaseMsg rspMsg = null;
            if ((LorvevelSdkManager.runningFlow != null)
                    && (LorvevelSdkManager.runningFlow.getType() == GET_ENVIRONMENT_DETECTION_STATUS
                    || LorvevelSdkManager.runningFlow.getType() == SET_ENVIRONMENT_DETECTION_STATUS)) {
                rspMsg = new LorvevelBaseMsg();
                rspMsg.setMessageId(LorvevelMessageID.ENVIRONMENT_DETECTION_STATUS);
                if (cmd == 0) {
                    rspMsg.setMsgContent((int)status);
                    statusCode = LorvevelStatusCode.STATUS_SUCCESS;
                }
                else {
                    rspMsg.setMsgContent(errorMessageOf(cmd));
                    statusCode = LorvevelStatusCode.STATUS_FAIL;
                }
                updateResult(statusCode, rspMsg);
            }

            else if ((LorvevelSdkManager.runningFlow != null)
                    && (LorvevelSdkManager.runningFlow.getType() == GET_ENVIRONMENT_DETECTION_INFO)) {
                rspMsg = new LorvevelBaseMsg();
                rspMsg.setMessageId(LorvevelMessageID.ENVIRONMENT_DETECTION_INFO);
                if(cmd != 0) {
                    rspMsg.setMsgContent(errorMessageOf(cmd));
                    statusCode = LorvevelStatusCode.STATUS_FAIL;
                    updateResult(statusCode, rspMsg);
                }
            }
        }

        @Override
        public void OnRespSuccess(String source) {
            if (LorvevelSdkManager.runningFlow == null) {
                logger.d(logTag, "state = mRunningFlow is null");
            }
        }

        // Completes a GET_ENVIRONMENT_DETECTION_INFO request with the reported values. Reports
        // that arrive during other request types, or with no request running, are dropped.
        @Override
        public void onEnvironmentDetectionInfo(AncDeviceData myInfo) {
            logger.d(logTag, "function = notifyEnvironmentDetectionInfo");
            LorvevelEnvironmentDetectionInfo envDetectionInfo = null;

            LorvevelBaseMsg rspMsg = null;
            if ((LorvevelSdkManager.runningFlow != null)
                    && (LorvevelSdkManager.runningFlow.getType() == GET_ENVIRONMENT_DETECTION_INFO)) {
                rspMsg = new LorvevelBaseMsg();
                rspMsg.setMessageId(LorvevelMessageID.ENVIRONMENT_DETECTION_INFO);
                envDetectionInfo = isAgentRight ? new LorvevelEnvironmentDetectionInfo(
                        myInfo.getDetectionState(),
                        myInfo.getEnvironmentLevel(),
                        myInfo.getStrengthLevel(),
                        myInfo.getPartnerGain(),
                        myInfo.getAgentGain())
                        : new LorvevelEnvironmentDetectionInfo(
                        myInfo.getDetectionState(),
                        myInfo.getEnvironmentLevel(),
                        myInfo.getStrengthLevel(),
                        myInfo.getAgentGain(),
                        myInfo.getPartnerGain());
                rspMsg.setMsgContent(envDetectionInfo);
                updateResult(LorvevelStatusCode.STATUS_SUCCESS, rspMsg);
            }
        }

        @Override
        public void onResponseTimeout() {
            LorvevelBaseMsg rspMsg = null;
            LorvevelStatusCode status;
            if (LorvevelSdkManager.runningFlow == null) {
                logger.d(logTag, "state = mRunningFlow is null");
                return;
            }
            if(LorvevelSdkManager.runningFlow != null) {
                logger.d(logTag, "onResponseTimeout: " + LorvevelSdkManager.runningFlow.getType());
                rspMsg = new LorvevelBaseMsg();
                rspMsg.setMessageId(LorvevelSdkManager.runningFlow.getMessageId());
                rspMsg.setMsgContent("TIMEOUT: " + LorvevelSdkManager.runningFlow.getType());
            }
            status = LorvevelStatusCode.STATUS_TIMEOUT;
            updateResult(status, rspMsg);
        }

        @Override
        public void onStopped(String reason) {
            LorvevelBaseMsg rspMsg = null;
            LorvevelStatusCode status;
            logger.d(logTag, "onStopped: " + reason);
            if (LorvevelSdkManager.runningFlow == null) {
                logger.d(logTag, "state = mRunningFlow is null");
                return;
            }
            if(LorvevelSdkManager.runningFlow != null) {
                logger.d(logTag, "onStopped: " + LorvevelSdkManager.runningFlow.getType());
                rspMsg = new LorvevelBaseMsg();
                rspMsg.setMessageId(LorvevelSdkManager.runningFlow.getMessageId());
                rspMsg.setMsgContent("FAIL: " + reason);
            }
            status = LorvevelStatusCode.STATUS_FAIL;
            updateResult(status, rspMsg);
        }
    };

    /**
     * Returns the manager on which the constructor registered deviceListener, so commands sent
     * through it report back to this controller.
     */
    @Override
    public MmiManager getLorvevelMmiMgr() {
        return mmiManager;
    }

    public LorvevelDevice getPrimaryDevice() {
        return primaryDevice;
    }

    /**
     * Called for the running request. It maps the request type to a do* method and returns false
     * for types not listed, such as SYNC_CRC_WITH_DEVICE, which dispatchResultToListener still
     * knows how to deliver. Most do* methods return before the device answers; the result comes
     * later, when a callback or cancelFlow/failFlow reaches updateResult.
     */
    @Override
    protected boolean executeFlow(FlowRequest request) {
        logger.d(logTag, "function = execFlow");
        switch (request.getType()) {
            case GET_DEVICE_INFO:
                doGetDeviceInfo(request);
                break;
            case GET_ANC_SETTINGS:
                doGetAncSettings(request);
                break;
            case GET_AUTO_PLAY_PAUSE_STATUS:
                doGetAutoPlayPauseStatus(request);
                break;
            case GET_MULTI_AI_STATUS:
                doGetMultiAiStatus(request);
                break;
            case GET_FIND_MY_BUDS:
                doGetFindMyBuds(request);
                break;
            case GET_GESTURE_STATUS:
                doGetGestureStatus(request);
                break;
            case GET_RUNNING_OTA_INFO:
                doGetRunningOTAInfo(request);
                break;
            case GET_TWS_CONNECT_STATUS:
                doGetTwsConnectStatus(request);
                break;
            case GET_SEALING_STATUS:
                doGetSealingStatus(request);
                break;
            case GET_BATTERY_INFO:
                doGetBatteryInfo(request);
                break;
            case GET_SMART_SWITCH_STATUS:
                doGetSmartSwitchStatus(request);
                break;
            case GET_SHARE_MODE_STATE:
                doGetShareModeState(request);
                break;
            case GET_PAIRING_MODE_STATE:
                doGetPairingModeState(request);
                break;
            case GET_LINK_HISTORY:
                doGetLinkHistory(request);
                break;
            case SEND_CUSTOM_CMD:
                doSendCustomCmd(request);
                break;
            case GET_ENVIRONMENT_DETECTION_INFO:
                doGetEnvironmentDetectionInfo(request);
                break;
            case GET_ENVIRONMENT_DETECTION_STATUS:
                doGetEnvironmentDetectionStatus(request);
                break;
            case SET_DEVICE_NAME:
                doSetDeviceName(request);
                break;
            case SET_ANC_SETTINGS:
                doSetAncSettings(request);
                break;
            case SET_AUTO_PLAY_PAUSE_STATUS:
                doSetAutoPlayPauseStatus(request);
                break;
            case SET_MULTI_AI_STATUS:
                doSetMultiAiStatus(request);
                break;
            case SET_FIND_MY_BUDS:
                doSetFindMyBuds(request);
                break;
            case SET_GESTURE_STATUS:
                doSetGestureStatus(request);
                break;
            case SET_SMART_SWITCH_STATUS:
                doSetSmartSwitchStatus(request);
                break;
            case RESET_GESTURE_STATUS:
                doResetGestureStatus(request);
                break;
            case SET_SHARE_MODE:
                doSetShareMode(request);
                break;
            case SET_PAIRING_MODE_STATE:
                doSetPairingMode(request);
                break;
            case SET_DEVICE_LINK:
                doSetDeviceLink(request);
                break;
            case SET_ENVIRONMENT_DETECTION_STATUS:
                doSetEnvironmentDetectionStatus(request);
                break;
            case GET_TOUCH_STATUS:
                doGetTouchStatus(request);
                break;
            case SET_TOUCH_STATUS:
                doSetTouchStatus(request);
                break;
            default:
                return false;
        }
        return true;
    }


    /**
     * Unsupported features of this kind answer the listener at once with NOT_SUPPORTED and a null
     * message, and queue nothing.
     */
    @Override
    public void getAdvancedPassthroughStatus(LorvevelDeviceListener listener) {
        logger.e(logTag, "error = Not support");
        listener.onRead(LorvevelStatusCode.NOT_SUPPORTED, null);
    }

    /**
     * The ANC read sends two commands in doGetAncSettings and finishes in onLengthChanged.
     */
    @Override
    public void getAncSetting(LorvevelDeviceListener listener) {
        logger.d(logTag, "function = getAncSetting-begin");
        FlowRequest flowObj = new FlowRequest(GET_ANC_SETTINGS, LorvevelMessageID.ANC_STATUS, listener);
        LorvevelSdkManager.getInstance().addFlow(flowObj);

        logger.d(logTag, "function = getAncSetting-end");
    }

    @Override
    public void getAutoPlayPauseStatus(LorvevelDeviceListener listener) {
        logger.d(logTag,"function = getAutoPlayPauseStatus");
        FlowRequest flowObj = new FlowRequest(GET_AUTO_PLAY_PAUSE_STATUS, LorvevelMessageID.AUTO_PAUSE, listener);
        LorvevelSdkManager.getInstance().addFlow(flowObj);
    }

    @Override
    public void getAutoPowerOffStatus(LorvevelDeviceListener listener) {
        logger.e(logTag, "error = Not support");
        listener.onRead(LorvevelStatusCode.NOT_SUPPORTED, null);
    }

    @Override
    public void getBatteryInfo(LorvevelDeviceListener listener) {
        FlowRequest flowObj = new FlowRequest(GET_BATTERY_INFO, LorvevelMessageID.BATTERY_STATUS, listener);
        LorvevelSdkManager.getInstance().addFlow(flowObj);
    }

    @Override
    public void getDeviceInfo(LorvevelDeviceListener listener) {
        FlowRequest flowObj = new FlowRequest(GET_DEVICE_INFO, LorvevelMessageID.DEVICE_INFO, listener);
        LorvevelSdkManager.getInstance().addFlow(flowObj);
    }

    @Override
    public void getEarCanalCompensationStatus(LorvevelDeviceListener listener) {
        logger.e(logTag, "Not Support");
    }

    @Override
    public void getEnvironmentDetectionInfo(LorvevelDeviceListener listener) {
        logger.d(logTag, "function = getEnvironmentDetectionInfo");
        FlowRequest flowObj = new FlowRequest(GET_ENVIRONMENT_DETECTION_INFO, LorvevelMessageID.ENVIRONMENT_DETECTION_INFO, listener);
        LorvevelSdkManager.getInstance().addFlow(flowObj);
    }

    @Override
    public void getEnvironmentDetectionStatus(LorvevelDeviceListener listener) {
        logger.d(logTag, "function = getEnvironmentDetectionStatus");
        FlowRequest flowObj = new FlowRequest(GET_ENVIRONMENT_DETECTION_STATUS, LorvevelMessageID.ENVIRONMENT_DETECTION_STATUS, listener);
        LorvevelSdkManager.getInstance().addFlow(flowObj);
    }

    @Override
    public void getFindMyBuds(LorvevelDeviceListener listener) {
        FlowRequest flowObj = new FlowRequest(GET_FIND_MY_BUDS, LorvevelMessageID.FIND_ME_STATUS, listener);
        LorvevelSdkManager.getInstance().addFlow(flowObj);
    }

    /**
     * gestureId may be ALL, RIGHT_ALL, LEFT_ALL or a single gesture id; onListUpdated uses it to
     * choose what to return.
     */
    @Override
    public void getGestureStatus(int gestureId, LorvevelDeviceListener listener) {
        HashMap<String, Object> paramsSetupDevice = new HashMap<>();
        paramsSetupDevice.put(keyGesture, gestureId);

        FlowRequest flowObj = new FlowRequest(GET_GESTURE_STATUS, LorvevelMessageID.GESTURE_STATUS, paramsSetupDevice, listener);
        LorvevelSdkManager.getInstance().addFlow(flowObj);
    }

    @Override
    public void getLinkHistory(LorvevelDeviceListener listener) {
        FlowRequest flowObj = new FlowRequest(GET_LINK_HISTORY, LorvevelMessageID.LINK_HISTORY, listener);
        LorvevelSdkManager.getInstance().addFlow(flowObj);
    }

    @Override
    public void getMultiAIStatus(LorvevelDeviceListener listener) {
        FlowRequest flowObj = new FlowRequest(GET_MULTI_AI_STATUS, LorvevelMessageID.MULTI_AI_STATUS, listener);
        LorvevelSdkManager.getInstance().addFlow(flowObj);
    }

    @Override
    public void getPairingModeState(LorvevelDeviceListener listener) {
        FlowRequest flowObj = new FlowRequest(GET_PAIRING_MODE_STATE, LorvevelMessageID.PAIRING_MODE_STATE, listener);
        LorvevelSdkManager.getInstance().addFlow(flowObj);
    }

    @Override
    public void getRunningOTAInfo(LorvevelDeviceListener listener) {
        FlowRequest flowObj = new FlowRequest(GET_RUNNING_OTA_INFO, LorvevelMessageID.FOTA_STATUS, listener);
        LorvevelSdkManager.getInstance().addFlow(flowObj);
    }

    @Override
    public void getSealingStatus(LorvevelDeviceListener listener) {
        FlowRequest flowObj = new FlowRequest(GET_SEALING_STATUS, LorvevelMessageID.SEALING_STATUS, listener);
        LorvevelSdkManager.getInstance().addFlow(flowObj);
    }

    @Override
    public void getSealingStatusWithMusic(String musicPath, LorvevelDeviceListener listener) {
        logger.e(logTag, "error = Not support");
    }

    @Override
    public void getShareModeState(LorvevelDeviceListener listener) {
        FlowRequest flowObj = new FlowRequest(GET_SHARE_MODE_STATE, LorvevelMessageID.SHARE_MODE_STATE, listener);
        LorvevelSdkManager.getInstance().addFlow(flowObj);
    }

    @Override
    public void getSidetoneState(LorvevelDeviceListener listener) {
        logger.e(logTag, "error = Not support");
        listener.onRead(LorvevelStatusCode.NOT_SUPPORTED, null);
    }

    @Override
    public void getSmartSwitchStatus(LorvevelDeviceListener listener) {
        FlowRequest flowObj = new FlowRequest(GET_SMART_SWITCH_STATUS, LorvevelMessageID.SMART_SWITCH_STATUS, listener);
        LorvevelSdkManager.getInstance().addFlow(flowObj);
    }

    @Override
    public void getTouchStatus(LorvevelDeviceListener listener) {
        logger.e(logTag, "error = Not support");
        listener.onRead(LorvevelStatusCode.NOT_SUPPORTED, null);
    }

    @Override
    public void getTwsConnectStatus(LorvevelDeviceListener listener) {
        FlowRequest flowObj = new FlowRequest(GET_TWS_CONNECT_STATUS, LorvevelMessageID.TWS_STATUS, listener);
        LorvevelSdkManager.getInstance().addFlow(flowObj);
    }

    /**
     * doResetGestureStatus handles ALL, RIGHT_ALL and LEFT_ALL; any other id gets the same parity
     * as LEFT_ALL there.
     */
    @Override
    public void resetGestureStatus(int gestureId, LorvevelDeviceListener listener) {
        HashMap<String, Object> paramsSetupDevice = new HashMap<>();
        paramsSetupDevice.put(keyResetGesture, gestureId);

        FlowRequest flowObj = new FlowRequest(RESET_GESTURE_STATUS, LorvevelMessageID.GESTURE_STATUS, paramsSetupDevice, listener);
        LorvevelSdkManager.getInstance().addFlow(flowObj);
    }

    @Override
    public void restoreAncUserTriggerCoef(LorvevelDeviceListener listener) {
        logger.e(logTag, "Not Support");
    }

    /**
     * The command and response type are queued exactly as given and unboxed later, in
     * doSendCustomCmd.
     */
    @Override
    public void sendCustomCommand(LorvevelCmdSettings msg, LorvevelDeviceListener listener) {
        HashMap<String, Object> paramsSetupDevice = new HashMap<>();
        paramsSetupDevice.put(keySendCustomCmd, msg.getCommand());
        paramsSetupDevice.put(keyRespCustomType, msg.getRespType());

        FlowRequest flowObj = new FlowRequest(SEND_CUSTOM_CMD, LorvevelMessageID.SEND_CUSTOM_CMD, paramsSetupDevice, listener);
        LorvevelSdkManager.getInstance().addFlow(flowObj);
    }

    @Override
    public void setAdvancedPassthroughStatus(int status, LorvevelDeviceListener listener) {
        logger.e(logTag, "error = Not support");
        listener.onChanged(LorvevelStatusCode.NOT_SUPPORTED, null);
    }

    /**
     * Stores the UI filter ordinal, the gain, the save flag and the mode. doSetAncSettings
     * converts the ordinal to a device filter and the gain to hundredths, and which callback
     * finishes the request depends on the filter and on saveOrNot.
     */
    @Override
    public void setAncSetting(LorvevelAncSettings settings, boolean saveOrNot, LorvevelDeviceListener listener) {
        logger.d(logTag, "function = setAncSetting-begin");
        HashMap<String, Object> paramsSetupDevice = new HashMap<>();
        paramsSetupDevice.put(keyAncPassthruFilter, settings.getFilter());
        paramsSetupDevice.put(keyAncPassthruGain, settings.getGain());
        paramsSetupDevice.put(keySaveOrNot, saveOrNot);
        paramsSetupDevice.put(keyAncFilterMode, settings.getAncMode());

        FlowRequest flowObj = new FlowRequest(SET_ANC_SETTINGS, LorvevelMessageID.ANC_STATUS, paramsSetupDevice, listener);
        LorvevelSdkManager.getInstance().addFlow(flowObj);

        logger.d(logTag, "function = setAncSetting-end");
    }

    @Override
    public void setAutoPlayPauseStatus(boolean enableOrNot, LorvevelDeviceListener listener) {
        logger.d(logTag,"function = setAutoPlayPauseStatus: enableOrNot:" + enableOrNot);
        HashMap<String, Object> paramsSetupDevice = new HashMap<>();
        paramsSetupDevice.put(keyAutoPauseOnOff, enableOrNot);

        FlowRequest flowObj = new FlowRequest(SET_AUTO_PLAY_PAUSE_STATUS, LorvevelMessageID.AUTO_PAUSE, paramsSetupDevice, listener);
        LorvevelSdkManager.getInstance().addFlow(flowObj);
    }

    @Override
    public void setAutoPowerOffStatus(int status, LorvevelDeviceListener listener) {
        logger.e(logTag, "error = Not support");
        listener.onChanged(LorvevelStatusCode.NOT_SUPPORTED, null);
    }

    /**
     * action is narrowed to a byte in doSetDeviceLink, so only its low 8 bits reach the device.
     */
    @Override
    public void setDeviceLink(byte[] address, int action, LorvevelDeviceListener listener) {
        HashMap<String, Object> paramsSetupDevice = new HashMap<>();
        paramsSetupDevice.put(keyDeviceOperationAddress, address);
        paramsSetupDevice.put(keyDeviceOperationAction, action);

        FlowRequest flowObj = new FlowRequest(LorvevelSdkManager.FlowType.SET_DEVICE_LINK, LorvevelMessageID.LINK_DEVICE_STATUS, paramsSetupDevice, listener);
        LorvevelSdkManager.getInstance().addFlow(flowObj);
    }

    @Override
    public void setDeviceName(String name, LorvevelDeviceListener listener) {
        HashMap<String, Object> paramsSetupDevice = new HashMap<>();
        paramsSetupDevice.put(keyDeviceName, name);

        FlowRequest flowObj = new FlowRequest(SET_DEVICE_NAME, LorvevelMessageID.DEVICE_NAME, paramsSetupDevice, listener);
        LorvevelSdkManager.getInstance().addFlow(flowObj);
    }

    @Override
    public void setEarCanalCompensationStatus(LorvevelEarCanalCompensationInfo info, LorvevelDeviceListener listener) {
        logger.e(logTag, "Not Support");
    }

    @Override
    public void setEnvironmentDetectionStatus(int status, LorvevelDeviceListener listener) {
        logger.d(logTag, "function = setEnvironmentDetectionStatus");
        HashMap<String, Object> paramsSetupDevice = new HashMap<>();
        paramsSetupDevice.put(keyEnvironmentDetectionStatus, status);

        FlowRequest flowObj = new FlowRequest(SET_ENVIRONMENT_DETECTION_STATUS, LorvevelMessageID.ENVIRONMENT_DETECTION_STATUS, paramsSetupDevice, listener);
        LorvevelSdkManager.getInstance().addFlow(flowObj);
    }

    /**
     * doSetFindMyBuds translates channel and behavior into device bytes using its own table.
     */
    @Override
    public void setFindMyBuds(int channel, int behavior, LorvevelDeviceListener listener) {
        HashMap<String, Object> paramsSetupDevice = new HashMap<>();
        paramsSetupDevice.put(keyDeviceChannel, channel);
        paramsSetupDevice.put(keyBehavior, behavior);

        FlowRequest flowObj = new FlowRequest(SET_FIND_MY_BUDS, LorvevelMessageID.FIND_ME_STATUS, paramsSetupDevice, listener);
        LorvevelSdkManager.getInstance().addFlow(flowObj);
    }

    @Override
    public void setGestureStatus(List<LorvevelGestureSettings> gestures, LorvevelDeviceListener listener) {
        HashMap<String, Object> paramsSetupDevice = new HashMap<>();
        paramsSetupDevice.put(keyGestureList, gestures);

        FlowRequest flowObj = new FlowRequest(SET_GESTURE_STATUS, LorvevelMessageID.GESTURE_STATUS, paramsSetupDevice, listener);
        LorvevelSdkManager.getInstance().addFlow(flowObj);
    }

    @Override
    public void setMultiAIStatus(int index, LorvevelDeviceListener listener) {
        HashMap<String, Object> paramsSetupDevice = new HashMap<>();
        paramsSetupDevice.put(keyMultiAi, index);

        FlowRequest flowObj = new FlowRequest(SET_MULTI_AI_STATUS, LorvevelMessageID.MULTI_AI_STATUS, paramsSetupDevice, listener);
        LorvevelSdkManager.getInstance().addFlow(flowObj);
    }

    /**
     * doSetPairingMode compares status with the cached pairingModeState; an equal value ends the
     * request with STATUS_CANCEL and sends nothing.
     */
    @Override
    public void setPairingModeState(int status, LorvevelDeviceListener listener) {
        HashMap<String, Object> paramsSetupDevice = new HashMap<>();
        paramsSetupDevice.put(keyPairingModeOnOff, status);

        FlowRequest flowObj = new FlowRequest(SET_PAIRING_MODE_STATE, LorvevelMessageID.PAIRING_MODE_STATE, paramsSetupDevice, listener);
        LorvevelSdkManager.getInstance().addFlow(flowObj);
    }

    @Override
    public void setShareMode(byte shareModeOnOff, LorvevelDeviceListener listener) {
        //Send GetShareMode MMI for checking current share mode state.
        FlowRequest flowObj = new FlowRequest(GET_SHARE_MODE_STATE, LorvevelMessageID.SHARE_MODE_STATE, null);
        LorvevelSdkManager.getInstance().addFlow(flowObj);
        //Send SetShareMode MMI for enable/disable share mode state.
        HashMap<String, Object> paramsSetupDevice = new HashMap<>();
        paramsSetupDevice.put(keyShareModeOnOff, shareModeOnOff);
        // doSetShareMode compares the request with shareModeState, which onShareModeState updates
        // when the read queued above is answered. shareModeOnOff is stored boxed as a Byte, which
        // matches the (byte) cast in doSetShareMode.
        FlowRequest flowObj2 = new FlowRequest(SET_SHARE_MODE, LorvevelMessageID.SHARE_MODE_STATE, paramsSetupDevice, listener);
        LorvevelSdkManager.getInstance().addFlow(flowObj2);
    }

    @Override
    public void setSidetoneState(LorvevelSidetoneInfo info, LorvevelDeviceListener listener) {
        logger.e(logTag, "error = Not support");
    }

    @Override
    public void setSmartSwitchStatus(int status, LorvevelDeviceListener listener) {
        HashMap<String, Object> paramsSetupDevice = new HashMap<>();
        paramsSetupDevice.put(keySmartSwitchStatus, status);

        FlowRequest flowObj = new FlowRequest(SET_SMART_SWITCH_STATUS, LorvevelMessageID.SMART_SWITCH_STATUS, paramsSetupDevice, listener);
        LorvevelSdkManager.getInstance().addFlow(flowObj);
    }

    @Override
    public void setTouchStatus(int status, LorvevelDeviceListener listener) {
        logger.e(logTag, "error = Not support");
        listener.onChanged(LorvevelStatusCode.NOT_SUPPORTED, null);
    }

    @Override
    public void startAncUserTrigger(LorvevelAncUserTriggerSettings settings, LorvevelDeviceListener listener) {
        logger.e(logTag, "Not Support");
    }

    @Override
    public void stopAncUserTrigger(LorvevelDeviceListener listener) {
        logger.e(logTag, "Not Support");
    }

    @Override
    public void updateAncUserTriggerCoef(LorvevelAncUserTriggerSettings settings, LorvevelDeviceListener listener) {
        logger.e(logTag, "Not Support");
    }

    /**
     * Delivers a result to the running request and then starts the next one. The lock is taken at
     * once if it is free; otherwise the call waits up to 3000 ms. If the lock cannot be taken, or
     * no request is running, the result is dropped, but runNextFlow is still called. Delivery runs
     * on a new thread, so the listener may be called after the next request has already started.
     */
    void updateResult(LorvevelStatusCode status, LorvevelBaseMsg rspMsg) {
        logger.d(logTag, "function = updateResult");

        FlowRequest mRunningFlow;

        // lock API waiting
        try {

            if(LorvevelSdkManager.lock.tryLock() ||
                    LorvevelSdkManager.lock.tryLock(3000, TimeUnit.MILLISECONDS)) {
                if((mRunningFlow = LorvevelSdkManager.runningFlow) != null) {
                    dispatchResultToListener(mRunningFlow, status, rspMsg);
                }
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            // unlock runs only when one of the tryLock calls succeeded.
            if(LorvevelSdkManager.lock.isHeldByCurrentThread())
                LorvevelSdkManager.lock.unlock();
        }

        LorvevelSdkManager.getInstance().runNextFlow();
    }

    /**
     * Forwards unsolicited notifications. Only the IDs listed are marked as push and passed to
     * notifyGlobalChanged; any other ID is dropped. A TWS_STATUS message must carry a Boolean,
     * because it also sets isPartnerExisting and the manager's copy of it.
     */
    private void updateGlobalResult(LorvevelStatusCode status, LorvevelBaseMsg rspMsg) {
        logger.d(logTag, "function = updateGlobalResult");
        switch (rspMsg.getMsgID()) {
            case TWS_STATUS:
                isPartnerExisting = (Boolean) rspMsg.getMsgContent();
                LorvevelSdkManager.getInstance().partnerExists = isPartnerExisting;
                logger.d(logTag, "variable = mIsPartnerExisting: " + isPartnerExisting);
                // falls through: TWS status is pushed like the other notifications
            case ANC_STATUS:
            case BATTERY_STATUS:
            case SHARE_MODE_STATE:
            case LINK_DEVICE_STATUS:
            case PAIRING_MODE_STATE:
            case ENVIRONMENT_DETECTION_INFO:
                rspMsg.setPush(true);
                notifyGlobalChanged(status, rspMsg);
                break;
            default:
                break;
        }
    }

    /**
     * State that the listener callbacks and the do* methods both read and write; volatile makes
     * each write visible to other threads. isPartnerExisting decides whether a request waits for
     * one reply or for both agent and partner. isMultiAiPending records a partner's successful NV
     * reload during a multi-AI set. multiAiIndex is the index being set, vaIndex is the agent's
     * last reported index, and isAgentRight tells which side the agent is on.
     */
    volatile boolean isPartnerExisting = false;
    volatile boolean isMultiAiPending = false;
    volatile int multiAiIndex = 0;
    volatile int vaIndex = 0;
    volatile boolean isAgentRight = false;

    /**
     * targetDeviceChannel and targetBehavior hold the last successful find-me and are reported by
     * doGetFindMyBuds; both stay 0 until one succeeds. linkDeviceStatusList is null until the
     * first link-history read. shareModeState and pairingModeState are the last reported states, 0
     * before any report, and they decide whether a set is cancelled as unchanged.
     */
    volatile int targetDeviceChannel = 0;
    volatile int targetBehavior = 0;
    List<LorvevelLinkDeviceStatus> linkDeviceStatusList = null;
    volatile byte shareModeState;
    volatile byte pairingModeState;
    volatile byte ancStatusByte;

    /**
     * Runs the listener calls on a fresh thread for each result. Read types go to notifyGlobalRead
     * and onRead, set types go to notifyGlobalChanged and onChanged, and any other type reaches
     * neither. A null listener skips only the per-request call, and exceptions thrown by listeners
     * are logged on that thread.
     */
    private void dispatchResultToListener(FlowRequest request, LorvevelStatusCode status, LorvevelBaseMsg rspMsg) {
        Thread dispatchThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    switch (request.getType()) {
                        case GET_DEVICE_INFO:
                        case GET_ANC_SETTINGS:
                        case GET_AUTO_PLAY_PAUSE_STATUS:
                        case GET_MULTI_AI_STATUS:
                        case GET_FIND_MY_BUDS:
                        case GET_GESTURE_STATUS:
                        case GET_RUNNING_OTA_INFO:
                        case GET_TWS_CONNECT_STATUS:
                        case GET_SEALING_STATUS:
                        case GET_BATTERY_INFO:
                        case GET_SMART_SWITCH_STATUS:
                        case GET_SHARE_MODE_STATE:
                        case GET_PAIRING_MODE_STATE:
                        case GET_LINK_HISTORY:
                        case SEND_CUSTOM_CMD:
                        case GET_ENVIRONMENT_DETECTION_INFO:
                        case GET_ENVIRONMENT_DETECTION_STATUS: {
                            notifyGlobalRead(status, rspMsg);
                            if (request.getListener() != null) {
                                logger.d(logTag, "state = updateOnRead: " + request.getType());
                                request.getListener().onRead(status, rspMsg);
                            }
                            break;
                        }
                        case RESET_GESTURE_STATUS:
                        case SET_DEVICE_NAME:
                        case SET_ANC_SETTINGS:
                        case SET_AUTO_PLAY_PAUSE_STATUS:
                        case SET_MULTI_AI_STATUS:
                        case SET_FIND_MY_BUDS:
                        case SET_GESTURE_STATUS:
                        case SET_SMART_SWITCH_STATUS:
                        case SYNC_CRC_WITH_DEVICE:
                        case SET_SHARE_MODE:
                        case SET_PAIRING_MODE_STATE:
                        case SET_DEVICE_LINK:
                        case SET_ENVIRONMENT_DETECTION_STATUS:{
                            notifyGlobalChanged(status, rspMsg);
                            if (request.getListener() != null) {
                                logger.d(logTag, "state = updateOnChanged: " + request.getType());
                                request.getListener().onChanged(status, rspMsg);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                } catch (Exception e) {
                    logger.e(e);
                }
            }
        });
        dispatchThread.start();
    }

    public void doSetDeviceLink(FlowRequest request) {
        logger.d(logTag, "function = doSetDeviceLink-begin");
        byte[] address = (byte[]) request.getParams().get(keyDeviceOperationAddress);
        int action = (int) request.getParams().get(keyDeviceOperationAction);
        mmiManager.setDeviceLink((byte) action, address);
        logger.d(logTag, "function = doSetDeviceLink-end");
    }

    /**
     * For DeviceType.EARBUDS, a missing partner cancels the request. Otherwise, the partner flag
     * passed here decides whether the local name command or the relayed one completes the request
     * in OnRespSuccess.
     */
    public void doSetDeviceName(FlowRequest request) {
        logger.d(logTag, "function = setDeviceName-begin");
        if(LorvevelSdkManager.getInstance().getDeviceType() == DeviceType.EARBUDS && !isPartnerExisting) {
            cancelFlow(request, "Partner is not found.");
            logger.e(logTag, "error = setDeviceName: " +  "Partner is not found.");
        } else {
            String name = (String) request.getParams().get(keyDeviceName);
            mmiManager.setClassicDeviceName(name, isPartnerExisting);
        }
        logger.d(logTag, "function = setDeviceName-end");

    }

    /**
     * The result comes back through environmentListener.onEnvironmentDetectionStatus.
     */
    public void doSetEnvironmentDetectionStatus(FlowRequest request) {
        logger.d(logTag, "function = doSetEnvironmentDetectionStatus-begin");
        int status = (int) request.getParams().get(keyEnvironmentDetectionStatus);
        // Only 0 and 1 are sent; any other value is cancelled.
        if (status == 0)
            envDetectionManager.setDetectionEnabled(false);
        else if (status == 1)
            envDetectionManager.setDetectionEnabled(true);
        else
            cancelFlow(request, "Invalid status: " + status);
        logger.d(logTag, "function = doSetEnvironmentDetectionStatus-end");
    }

    /**
     * Translates the API values into device bytes. For side, 0 and 3 send 2, 1 sends 1, and 2 or
     * any other value sends 0. For behaviour, 1 sends (0, 1), 2 sends (1, 0), 3 sends (1, 1), and
     * anything else sends (0, 0). Success is handled by the FindMeCommand branch of OnRespSuccess.
     */
    public void doSetFindMyBuds(FlowRequest request) {
        logger.d(logTag, "function = doSetFindMyBuds-begin");

        int side = (int) request.getParams().get(keyDeviceChannel);
        int behavior = (int) request.getParams().get(keyBehavior);

        byte sideT;
        if(side == 0) {
            sideT = 2;
        }
        else if(side == 1) {
            sideT = 1;
        }
        else if(side == 2) {
            sideT = 0;
        }
        else if (side == 3) {
            sideT = 2;
        }
        else {
            sideT = 0;
        }

        byte behaviorT;
        byte behaviorEx;
        switch (behavior) {
            case 1:
                behaviorT = 0x00;
                behaviorEx = 0x01;
                break;
            case 2:
                behaviorT = 0x01;
                behaviorEx = 0x00;
                break;
            case 3:
                behaviorT = 0x01;
                behaviorEx = 0x01;
                break;
            default:
                behaviorT = 0x00;
                behaviorEx = 0x00;
                break;
        }

        mmiManager.findMyBuds(behaviorT, behaviorEx, sideT);
        logger.d(logTag, "function = doSetFindMyBuds-end");
    }

    /**
     * Builds the full gesture list to write: the requested entries come first, then every saved
     * entry whose id the request does not mention. Example: saved <0,5> <1,6> <2,7> plus a request
     * for <2,9> gives <2,9> <0,5> <1,6>. Without a partner, every requested id must belong to the
     * agent's side (isValidForRole), or the request is cancelled. onReloadNv completes the
     * request.
     */
    public void doSetGestureStatus(FlowRequest request) {
        logger.d(logTag, "function = doSetGestureStatus-begin");
        List<LorvevelGestureSettings> gestureList = (List<LorvevelGestureSettings>) request.getParams().get(keyGestureList);
        logger.d(logTag, "variable = From API: gesture info: " + gestureListToString(fromGestureSettings(gestureList)));
        logger.d(logTag, "variable = Got Before: gesture info: " + gestureListToString(GestureStore.savedGestures));
        // Assigning a fresh list here matters. After a completed set, savedGestures and
        // pendingGestures are one object, and appending to it while the loop below walks it would
        // never end.
        GestureStore.pendingGestures = fromGestureSettings(gestureList);
        if(!isPartnerExisting && !isValidForRole(GestureStore.pendingGestures)) {
            logger.d(logTag, "error = SetGestureStatus: " +  "SetGestureInfo to partner; but partner does not exist.");
            cancelFlow(request, "SetGestureInfo to partner; but partner does not exist.");
            return;
        }
        for(int i = 0; i < GestureStore.savedGestures.size();i++) {
            boolean keepGesture = true;
            for(int j = 0; j < gestureList.size();j++) {
                if(gestureList.get(j).getGestureId() == GestureStore.savedGestures.get(i).getGestureId()) {
                    keepGesture = false;
                    break;
                }
            }
            if(keepGesture)
                GestureStore.pendingGestures.add(GestureStore.savedGestures.get(i));
        }
        logger.d(logTag, "state = To set after Combined: " + "gesture info: " + gestureListToString(GestureStore.pendingGestures));
        logger.d(logTag,"variable = mIsPartnerExisting: " + isPartnerExisting);
        mmiManager.setGestureInfo(true, isPartnerExisting);
        logger.d(logTag, "function = doSetGestureStatus-end");

    }

    /**
     * Without a partner the request is cancelled. The pending flag is cleared before sending, so
     * that onReloadNv only counts the partner reload belonging to this set.
     */
    public void doSetMultiAiStatus(FlowRequest request) {
        logger.d(logTag, "function = doSetMultiAiStatus-begin");

        multiAiIndex = (int) request.getParams().get(keyMultiAi);
        logger.d(logTag, "variable = doSetMultiAiStatus: " + "Ai index: " + multiAiIndex);
        if(!isPartnerExisting) {
            cancelFlow(request, "Partner is not found.");
            logger.d(logTag, "error = doSetMultiAiStatus: " + "Partner is not found.");
        } else {
            isMultiAiPending = false;
            mmiManager.setVaIndex((byte)multiAiIndex, true);
        }
        logger.d(logTag, "function = doSetMultiAiStatus-end");

    }

    /**
     * An unchanged state ends the request with STATUS_CANCEL and sends no command; otherwise any
     * non-zero value turns pairing mode on. The byte cache is widened before the comparison, so a
     * request of 1 matches a cached 0x01.
     */
    public void doSetPairingMode(FlowRequest request) {
        logger.d(logTag, "function = doSetPairingMode-begin");
        int onOff = (int) request.getParams().get(keyPairingModeOnOff);
        if(onOff == pairingModeState) {
            LorvevelShareModeInfo state = new LorvevelShareModeInfo(pairingModeState);
            LorvevelBaseMsg rspMsg = new LorvevelBaseMsg();
            rspMsg.setMessageId(LorvevelMessageID.PAIRING_MODE_STATE);
            rspMsg.setMsgContent(state);
            LorvevelStatusCode status = LorvevelStatusCode.STATUS_CANCEL;
            updateResult(status, rspMsg);
        }
        else {
            boolean onOffT;
            onOffT = onOff != 0;
            mmiManager.setPairingMode(onOffT);
            logger.d(logTag, "function = doSetPairingMode-end");
        }
    }

    /**
     * Cancels an unchanged state the same way as pairing mode. Otherwise the device flag is true
     * for a request of 0x02, or for 0x00 while the cached state is 0x02, and false in every other
     * case. Example: a request of 0x00 with 0x01 cached sends false, and a request of 0x01 with
     * 0x02 cached also sends false.
     */
    public void doSetShareMode(FlowRequest request) {
        logger.d(logTag, "function = doSetShareMode-begin");
        byte onoff = (byte) request.getParams().get(keyShareModeOnOff);
        if(onoff == shareModeState){
            LorvevelStatusCode statusCode = LorvevelStatusCode.STATUS_CANCEL;
            LorvevelShareModeInfo shareModeInfo = new LorvevelShareModeInfo(shareModeState);
            LorvevelBaseMsg rspMsg = new LorvevelBaseMsg();
            rspMsg.setMessageId(LorvevelMessageID.SHARE_MODE_STATE);
            rspMsg.setMsgContent(shareModeInfo);
            updateResult(statusCode, rspMsg);
        }
        else {
            boolean onOffT;
            onOffT = onoff == 0x02 || (onoff == 0x00 && shareModeState == 0x02);
            mmiManager.setShareMode(onOffT);
            logger.d(logTag, "function = doSetShareMode-end");
        }
    }

    public void doSetSmartSwitchStatus(FlowRequest request) {
        logger.d(logTag, "function = doSetSmartSwitchStatus-begin");
        int onOff = (int) request.getParams().get(keySmartSwitchStatus);
        // 1 = off and 2 = on; any other value is cancelled.
        if(onOff == 0x01) {//smart switch off
            mmiManager.setGameMode(false);
        }
        else if(onOff == 0x02){//smart switch on
            mmiManager.setGameMode(true);
        }
        else {
            cancelFlow(request, "Invalid status: " + onOff);
        }
        logger.d(logTag, "function = doSetSmartSwitchStatus-end");
    }

    public void doSetTouchStatus(FlowRequest request) {
    }

    /**
     * Ends the running request with STATUS_CANCEL. The message reuses the request's message ID and
     * prefixes the text with "CANCEL: ", and going through updateResult also starts the next
     * request.
     */
    void cancelFlow(FlowRequest request, String msg) {
        LorvevelBaseMsg rspMsg = new LorvevelBaseMsg();
        rspMsg.setMessageId(request.getMessageId());
        rspMsg.setMsgContent("CANCEL: " + msg);
        LorvevelStatusCode status = LorvevelStatusCode.STATUS_CANCEL;
        updateResult(status, rspMsg);
    }

    /**
     * Works like cancelFlow, but with STATUS_FAIL and a "FAIL: " prefix; the callbacks use it when
     * a reply reports an error.
     */
    void failFlow(FlowRequest request, String msg) {
        LorvevelBaseMsg rspMsg = new LorvevelBaseMsg();
        rspMsg.setMessageId(request.getMessageId());
        rspMsg.setMsgContent("FAIL: " + msg);
        LorvevelStatusCode status = LorvevelStatusCode.STATUS_FAIL;
        updateResult(status, rspMsg);
    }

    /**
     * Sends two commands. The ANC state reply only caches values in onValueChanged, and the
     * passthrough gain reply completes the read in onLengthChanged.
     */
    public void doGetAncSettings(FlowRequest request) {
        logger.d(logTag, "function = doGetAncSettings-begin");
        mmiManager.getAncStatus();
        mmiManager.getPassThruGain();
        logger.d(logTag, "function = doGetAncSettings-end");
    }

    public void doGetAutoPlayPauseStatus(FlowRequest request) {
        logger.d(logTag, "function = doGetAutoPlayPauseStatus-begin");
        mmiManager.getAutoPauseStatus();
        logger.d(logTag, "function = doGetAutoPlayPauseStatus-end");
    }

    /**
     * Asks the agent first, and the partner only when one exists; OnBattery completes the request
     * on the last of these replies.
     */
    public void doGetBatteryInfo(FlowRequest request) {
        logger.d(logTag, "function = doGetBatteryInfo-begin");
        mmiManager.getBattery(DeviceRole2.AGENT.getId());
        if(isPartnerExisting){
            mmiManager.getBattery(DeviceRole2.PARTNER.getId());
        }
        logger.d(logTag, "function = doGetBatteryInfo-end");

    }

    /**
     * Sends the agent's queries, plus the partner's when one exists, and sets the role, address
     * and connectable flags locally before any reply arrives. The partner is given the agent's
     * target address. OnDeviceNameUpdated delivers the device-info list.
     */
    public void doGetDeviceInfo(FlowRequest request) {
        logger.d(logTag, "function = doGetDeviceInfo-begin");
        mmiManager.getAgentSide();
        mmiManager.getDeviceName(DeviceRole2.AGENT);
        primaryDevice.setDeviceMAC(primaryDevice.getTargetAddr());
        mmiManager.getFwVersion(DeviceRole2.AGENT);
        mmiManager.getFwInfo(DeviceRole2.AGENT);
        if(isPartnerExisting){
            mmiManager.getDeviceName(DeviceRole2.PARTNER);
            mmiManager.getFwVersion(DeviceRole2.PARTNER);
            mmiManager.getFwInfo(DeviceRole2.PARTNER);
            primaryDevice.setRole(DeviceRole.TWS_MASTER);
            primaryDevice.setConnectable(true);
            partnerDevice.setDeviceMAC(primaryDevice.getTargetAddr());
            partnerDevice.setRole(DeviceRole.TWS_SLAVE);
            partnerDevice.setConnectable(false);
        } else {
            primaryDevice.setRole(DeviceRole.MASTER);
            primaryDevice.setConnectable(true);
        }
        logger.d(logTag, "function = doGetDeviceInfo-end");
    }

    /**
     * Asks for status, then info. A failing status reply ends the request in
     * onEnvironmentDetectionStatus; a good one leaves completion to onEnvironmentDetectionInfo.
     */
    public void doGetEnvironmentDetectionInfo(FlowRequest request) {
        logger.d(logTag, "function = doGetEnvironmentDetectionInfo-begin");
        envDetectionManager.getDetectionStatus();
        envDetectionManager.getDetectionInfo();
        logger.d(logTag, "function = doGetEnvironmentDetectionInfo-end");
    }

    public void doGetEnvironmentDetectionStatus(FlowRequest request) {
        logger.d(logTag, "function = doGetEnvironmentDetectionStatus-begin");
        envDetectionManager.getDetectionStatus();
        logger.d(logTag, "function = doGetEnvironmentDetectionStatus-end");
    }

    /**
     * Answers immediately from the last successful find-me, without sending any device command;
     * before a find-me succeeds, both values are 0.
     */
    public void doGetFindMyBuds(FlowRequest request) {
        logger.d(logTag, "function = doGetFindMyBuds-begin");
        LorvevelMyBudsInfo myBudsInfo = new LorvevelMyBudsInfo();
        myBudsInfo.setTargetDeviceChannel(targetDeviceChannel);
        myBudsInfo.setBehavior(targetBehavior);
        LorvevelBaseMsg myBudsRspMsg = new LorvevelMyBudsMsg(myBudsInfo);
        myBudsRspMsg.setMsgContent(myBudsInfo);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, myBudsRspMsg);
        logger.d(logTag, "function = doGetFindMyBuds-end");

    }

    /**
     * Empties the saved list before asking both roles, and onListUpdated answers from whatever the
     * list holds when the deciding reply arrives. After a set, savedGestures and pendingGestures
     * may be the same object, so this clear empties both.
     */
    public void doGetGestureStatus(FlowRequest request) {
        logger.d(logTag, "function = doGetGestureStatus-begin");
        GestureStore.savedGestures.clear();
        logger.d(logTag,"variable = mIsPartnerExisting: " + isPartnerExisting);
        mmiManager.getGestureInfo(true, isPartnerExisting);
        logger.d(logTag, "function = doGetGestureStatus-end");

    }

    public void doGetLinkHistory(FlowRequest request) {
        logger.d(logTag, "function = doGetLinkHistory-begin");
        mmiManager.getLinkHistory();
        logger.d(logTag, "function = doGetLinkHistory-end");
    }

    /**
     * Requires a partner; OnTaskResult compares the agent and partner replies.
     */
    public void doGetMultiAiStatus(FlowRequest request) {
        logger.d(logTag, "function = doGetMultiAiStatus-begin");
        if(!isPartnerExisting) {
            cancelFlow(request, "Partner is not found.");
            logger.d(logTag, "error = doGetMultiAiStatus: " + "Partner is not found.");
        } else {
            mmiManager.getVaIndex(true, true);
        }
        logger.d(logTag, "function = doGetMultiAiStatus-end");

    }

    public void doGetPairingModeState(FlowRequest request) {
        logger.d(logTag, "function = doGetPairingModeState-begin");
        mmiManager.getPairingModeState();
        logger.d(logTag, "function = doGetPairingModeState-end");

    }

    /**
     * Answers at once from the manager's cached fotaStatus, without sending a device command.
     * Earbuds without a partner are cancelled, as in doSetDeviceName.
     */
    public void doGetRunningOTAInfo(FlowRequest request) {
        logger.d(logTag, "function = doGetRunningOTAInfo-begin");
        if(LorvevelSdkManager.getInstance().getDeviceType() == DeviceType.EARBUDS && !isPartnerExisting) {
            cancelFlow(request, "Partner is not found.");
            logger.d(logTag, "error = doGetRunningOTAInfo: " + "Partner is not found.");
        } else {
            LorvevelOTAInfo otaInfo = new LorvevelOTAInfo();
            otaInfo.setFotaStatus(LorvevelSdkManager.getInstance().fotaStatus);
            LorvevelBaseMsg otaInfoMsg = new LorvevelOTAInfoMsg(otaInfo);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, otaInfoMsg);
        }
        logger.d(logTag, "function = doGetRunningOTAInfo-end");

    }

    public void doGetSealingStatus(FlowRequest request) {
        logger.d(logTag, "function = doGetSealingStatus-begin");
        mmiManager.getSealingStatus(true);
        logger.d(logTag, "function = doGetSealingStatus-end");

    }

    public void doGetShareModeState(FlowRequest request) {
        logger.d(logTag, "function = doGetShareModeState-begin");
        mmiManager.getShareModeState();
        logger.d(logTag, "function = doGetShareModeState-end");
    }

    public void doGetSmartSwitchStatus(FlowRequest request) {
        logger.d(logTag, "function = doGetSmartSwitchStatus-begin");
        mmiManager.getGameModeState();
        logger.d(logTag, "function = doGetSmartSwitchStatus-end");
    }

    public void doGetTouchStatus(FlowRequest request) {
    }

    /**
     * The agent-side reply updates isAgentRight and the channels in onFlagUpdated, and the
     * partner-existing reply completes the request in onEnabledChanged.
     */
    public void doGetTwsConnectStatus(FlowRequest request) {
        logger.d(logTag, "function = doGetTwsConnectStatus-begin");
        mmiManager.getAgentSide();
        mmiManager.getPartnerExisting();
        logger.d(logTag, "function = doGetTwsConnectStatus-end");

    }

    /**
     * Builds the list to write after a reset. ALL empties pendingGestures, and savedGestures too
     * when they are the same object. For a side, the saved entries with that side's parity are
     * dropped and the rest kept: RIGHT_ALL drops even ids, and any other id drops odd ids.
     * Example: saved ids 0, 1, 2 and 3 with RIGHT_ALL leave 1 and 3.
     */
    public void doResetGestureStatus(FlowRequest request) {
        logger.d(logTag, "function = doResetGestureStatus-begin");
        int gestureId = (int) request.getParams().get(keyResetGesture);
        if(gestureId == LorvevelGestureSettings.ALL) {
            GestureStore.pendingGestures.clear();
        }
        else {
            logger.d(logTag, "variable = mIsAgentRight: " + isAgentRight);
            // Without a partner, resetting the partner's side is refused: LEFT_ALL when the agent
            // is right, and RIGHT_ALL when the agent is left.
            if((!isPartnerExisting && isAgentRight && gestureId == LorvevelGestureSettings.LEFT_ALL) || (!isPartnerExisting && !isAgentRight && gestureId == LorvevelGestureSettings.RIGHT_ALL)) {
                logger.d(logTag, "error = flowObj: " + "ResetGestureInfo to partner; but partner does not exist.");
                cancelFlow(request, "ResetGestureInfo to partner; but partner does not exist.");
                return;
            }
            int parity = gestureId == LorvevelGestureSettings.RIGHT_ALL ? 0 : 1;
            logger.d(logTag, "variable = Reset gesture ID: " + gestureId);
            logger.d(logTag, "variable = Got Before: " + "gesture info: " + gestureListToString(GestureStore.savedGestures));
            List<GestureInfo> keptGestures = new ArrayList<>();
            for(int i = 0;i < GestureStore.savedGestures.size() ;i++) {
                if(GestureStore.savedGestures.get(i).getGestureId()%2 != parity) {
                    keptGestures.add(GestureStore.savedGestures.get(i));
                }
            }
            GestureStore.pendingGestures = keptGestures;
        }
        logger.d(logTag, "variable = To set after Combined: " + "gesture info: " + gestureListToString(GestureStore.pendingGestures));
        logger.d(logTag, "variable = mIsPartnerExisting: " + isPartnerExisting);
        mmiManager.setGestureInfo(true, isPartnerExisting);
        logger.d(logTag, "function = doResetGestureStatus-end");

    }

    /**
     * Both params are unboxed with casts, so the command must be a byte[] and the response type a
     * Byte; the reply arrives in onDataReceived.
     */
    public void doSendCustomCmd(FlowRequest request) {
        byte[] customCmd = (byte[]) request.getParams().get(keySendCustomCmd);
        byte requestType = (byte)request.getParams().get(keyRespCustomType);
        mmiManager.sendCustomCommand(customCmd, requestType);
    }


    /**
     * Applies an ANC set. applyAncFilter updates the cache and returns the device filter, and then
     * the commands go out in order. Filter 0 turns ANC off and sets gain 0 without saving, even
     * when saveOrNot is true. For a save, prepareAncSave goes before ancOn and the NV write goes
     * last, when the cache already holds the new filter and gain, so buildAncSettingsBytes writes
     * the new values.
     */
    public void doSetAncSettings(FlowRequest request) {
        logger.d(logTag, "function = doSetAncSettings-begin");
        short passGain;
        double passthruGain;
        int passThruFilter = (int)request.getParams().get(keyAncPassthruFilter);
        double gain = (double)request.getParams().get(keyAncPassthruGain);
        boolean saveOrNot = (boolean) request.getParams().get(keySaveOrNot);
        int ancMode = (int) request.getParams().get(keyAncFilterMode);

        ancSettings.setSaveOrNot(saveOrNot);
        ancSettings.setAncMode(ancMode);
        int newEnumFilterMode = applyAncFilter(passThruFilter, gain);
        if(newEnumFilterMode == 0)
        {
            mmiManager.ancOff();
            mmiManager.setPassthruGain((short)0);
            return;
        }
        if(saveOrNot)
            mmiManager.prepareAncSave();

        // Passthrough filters 9-11 are sent with mode byte 0x04 in place of the caller's ancMode,
        // while ANC filters 1-4 use ancMode.
        switch(newEnumFilterMode) {
            case 9:
            case 10:
            case 11:
                mmiManager.ancOn((byte)newEnumFilterMode, (byte) 0x04);
                break;
            default:
                mmiManager.ancOn((byte)newEnumFilterMode, (byte) ancMode);
                break;
        }

        // The gain is sent in hundredths and truncated, so 0.75 sends 75; the same command carries
        // the gain for both ANC and passthrough filters.
        passthruGain = gain * 100;
        passGain = (short)passthruGain;
        mmiManager.setPassthruGain(passGain);
        if(saveOrNot) {
            saveAncSettingToNv();
        }

        logger.d(logTag, "function = doSetAncSettings-end");
    }

    public void doSetAutoPlayPauseStatus(FlowRequest request) {
        logger.d(logTag, "function = doSetAutoPlayPauseStatus-begin");

        boolean enable = (boolean)request.getParams().get(keyAutoPauseOnOff);
        mmiManager.setAutoPause(enable);
        logger.d(logTag, "function = doSetAutoPlayPauseStatus-end");
    }

    /**
     * Maps a UI filter ordinal to the device filter number and updates the cache. ANC1-4 become
     * 1-4 and replace the ANC gain; PassThrough1-3 become 9-11 and replace the passthrough gain;
     * other entries give 0 and keep both gains. Example: PassThrough2 with 0.8 gives 10, sets the
     * passthrough gain to 0.8 and leaves the ANC gain unchanged. An ordinal outside the enum
     * throws ArrayIndexOutOfBoundsException.
     */
    private int applyAncFilter(int ancPassThruFilter, double ancPassThruGain) {

        double ancGain = ancSettings.getAncGain();
        double passthruGain = ancSettings.getPassthruGain();
        int deviceFilter = 0;

        switch (LorvevelAncSettings.UI_ANC_FILTER.values()[ancPassThruFilter]) {
            case ANC1:
                deviceFilter = 1;
                ancGain = ancPassThruGain;
                break;
            case ANC2:
                deviceFilter = 2;
                ancGain = ancPassThruGain;
                break;
            case ANC3:
                deviceFilter = 3;
                ancGain = ancPassThruGain;
                break;
            case ANC4:
                deviceFilter = 4;
                ancGain = ancPassThruGain;
                break;
            case PassThrough1:
                deviceFilter = 9;
                passthruGain = ancPassThruGain;
                break;
            case PassThrough2:
                deviceFilter = 10;
                passthruGain = ancPassThruGain;
                break;
            case PassThrough3:
                deviceFilter = 11;
                passthruGain = ancPassThruGain;
                break;
            default:
                break;
        }

        ancSettings.setAncGain(ancGain);
        ancSettings.setPassthruGain(passthruGain);

        ancSettings.setAncPassthruFilter(deviceFilter);
        ancSettings.setGain(ancPassThruGain);
        ancSettings.setFilter(ancPassThruFilter);
        return deviceFilter;
    }
    /**
     * Reverses applyAncFilter, turning the cached device filter (0, 1-4 or 9-11) into the UI
     * ordinal. Example: 10 gives PassThrough2's ordinal. Unknown numbers return 0 directly instead
     * of going through the enum.
     */
    private int currentAncFilterIndex() {

        int ancPassThruFilter= ancSettings.getAncPassthruFilter();
        LorvevelAncSettings.UI_ANC_FILTER mode;

        switch (ancPassThruFilter) {
            case 0:
                mode = LorvevelAncSettings.UI_ANC_FILTER.OFF;
                break;
            case 1:
                mode = LorvevelAncSettings.UI_ANC_FILTER.ANC1;
                break;
            case 2:
                mode = LorvevelAncSettings.UI_ANC_FILTER.ANC2;
                break;
            case 3:
                mode = LorvevelAncSettings.UI_ANC_FILTER.ANC3;
                break;
            case 4:
                mode = LorvevelAncSettings.UI_ANC_FILTER.ANC4;
                break;
            case 9:
                mode = LorvevelAncSettings.UI_ANC_FILTER.PassThrough1;
                break;
            case 10:
                mode = LorvevelAncSettings.UI_ANC_FILTER.PassThrough2;
                break;
            case 11:
                mode = LorvevelAncSettings.UI_ANC_FILTER.PassThrough3;
                break;
            default:
                return 0;
        }

        return mode.ordinal();
    }

    /**
     * Builds log text for a gesture list; null and empty lists both give "null". Example: ids 0
     * and 1 with actions 5 and 6 give "<GestureID,ActionID> <0,5> <1,6> ".
     */
    private String gestureListToString(List<GestureInfo> gestureInfoList) {
        String info = "null";
        if(gestureInfoList == null || gestureInfoList.size() == 0)
            return info;
        info = "";
        info += "<GestureID,ActionID> ";
        for(int i = 0;i < gestureInfoList.size() ;i++) {
            GestureInfo gesture_info = gestureInfoList.get(i);
            int g_id = gesture_info.getGestureId();
            int a_id = gesture_info.getActionId();
            info += "<" + g_id + "," + a_id + "> ";
        }
        return info;
    }
    /**
     * Checks that every gesture belongs to the agent's side: all ids must be even when the agent
     * is right and odd when it is left, the same parity that RIGHT_ALL and LEFT_ALL use. An empty
     * list passes. Example: with the agent on the right, ids 0 and 2 pass and id 3 fails.
     */
    private boolean isValidForRole(List<GestureInfo> gestures) {
        if(isAgentRight) {
            for(int i=0;i<gestures.size();i++)
                if(gestures.get(i).getGestureId() %2 == 1)
                    return false;
            return true;
        }
        else {
            for(int i=0;i<gestures.size();i++)
                if(gestures.get(i).getGestureId() %2 == 0)
                    return false;
            return true;
        }
    }
    /**
     * Copies the id and action pairs into a new list; a null input throws NullPointerException.
     */
    private List<GestureInfo> fromGestureSettings(List<LorvevelGestureSettings> obj) {
        List<GestureInfo> gestureInfoList = new ArrayList<>();
        for(int i = 0;i<obj.size();i++)
            gestureInfoList.add(new GestureInfo(obj.get(i).getGestureId(), obj.get(i).getActionId()));
        return gestureInfoList;
    }

    private List<LorvevelGestureSettings> toGestureSettings(List<GestureInfo> obj) {
        List<LorvevelGestureSettings> gestureSettingsList = new ArrayList<>();
        for(int i = 0;i<obj.size();i++)
            gestureSettingsList.add(new LorvevelGestureSettings(obj.get(i).getGestureId(), obj.get(i).getActionId()));
        return gestureSettingsList;
    }

    /**
     * Writes the 12-byte ANC record to the agent, and to the partner when one exists. The request
     * finishes when the MmiStageWriteFullNvkey success reaches OnRespSuccess.
     */
    void saveAncSettingToNv() {
        logger.d(logTag, "function = saveAncSettingToNv");
        byte[] data = buildAncSettingsBytes();
        mmiManager.writeAncNv(data, isPartnerExisting);
    }

}
