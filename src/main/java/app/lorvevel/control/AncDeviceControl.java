/*
 * Controls a set of ANC-related device features: sidetone, touch, advanced passthrough, share
 * mode, auto play/pause, auto power-off, gestures, ANC user trigger, ear canal compensation and
 * environment detection. Each public request becomes a FlowRequest queued on LorvevelSdkManager.
 * When that request's type reaches executeFlow, the matching do* method reads its params by the
 * key constants. It then queues device commands on one of two controllers or on the inherited
 * mmiManager. Replies come back through the MmiListener and AncUserTriggerListener callbacks,
 * which check LorvevelSdkManager.runningFlow to decide which request they answer and report
 * through updateResult, or updateGlobalResult for notifications not tied to a flow. The ear canal
 * compensation info, the sidetone on flag and the user-trigger running flag are fields shared
 * across several of these calls.
 */
package app.lorvevel.control;

import lorvevel.anc.AncListenerManager;
import lorvevel.anc.AncManager;
import lorvevel.anc.AncUserTriggerListener;
import anc.data.AncCalculator;
import anc.data.AncDeviceData;
import app.frame.AncParamSet;
import app.gesture.CommandTemplate;
import app.gesture.GestureInfo;
import app.mmi4.MmiListener;
import app.mmi4.MmiManager;
import app.role.DeviceRole2;
import app.fota.util.HexUtil;
import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.message.LorvevelAncSettings;
import com.lorvevel.sdk.api.message.LorvevelAncUserTriggerSettings;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.message.LorvevelEarCanalCompensationInfo;
import com.lorvevel.sdk.api.message.LorvevelEnvironmentDetectionInfo;
import com.lorvevel.sdk.api.message.LorvevelGestureMsg;
import com.lorvevel.sdk.api.message.LorvevelGestureSettings;
import com.lorvevel.sdk.api.message.LorvevelShareModeInfo;
import com.lorvevel.sdk.api.message.LorvevelSidetoneInfo;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;
import com.lorvevel.sdk.api.utils.LorvevelNotifyModuleId;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AncDeviceControl extends Ab155xDeviceControl implements MmiListener, AncUserTriggerListener {
    /**
     * Queues the touch, sidetone, share mode, auto play/pause, auto power-off, advanced
     * passthrough and ANC NV read commands; their replies come back to this object as an
     * MmiListener.
     */
    MmiManager touchPassthroughController;
    /**
     * Each key below is written into a FlowRequest params map by a public method and read back by
     * the matching do* method or callback, so a put and its get must use the same constant and a
     * compatible boxed type or the cast on the read side throws.
     */
    private final String touchStatusKey = "TOUCH_STATUS";
    private final String advancedPassthroughStatusKey = "ADVANCED_PASSTHROUGH_STATUS";
    private final String sidetoneInfoKey = "KEY_SIDETONE_INFO";
    private final String environmentDetectionStatusKey = "KEY_ENVIRONMENT_DETECTION_STATUS";
    private final String ancUserTriggerInputPathKey = "ANC_USER_TRIGGER_INPUT_PATH";
    private final String ancUserTriggerOutputPathKey = "ANC_USER_TRIGGER_OUTPUT_PATH";
    private final String leftUserUnawareThresholdKey = "LEFT_USER_UNAWARE_THRESHOLD";
    private final String rightUserUnawareThresholdKey = "RIGHT_USER_UNAWARE_THRESHOLD";
    private final String leftUserTriggerCoefKey = "LEFT_USER_TRIGGER_COEF";
    private final String rightUserTriggerCoefKey = "RIGHT_USER_TRIGGER_COEF";
    private final String earCanalCompensationStatusKey = "EAR_CANAL_COMPENSATION_STATUS";
    private final String ancStreamStatusKey = "KEY_ANC_STREAM_STATUS";
    /**
     * Drives the ANC user trigger, ear canal compensation and environment detection commands; its
     * results arrive through the AncUserTriggerListener callbacks of this object.
     */
    AncManager ancUserTriggerController;
    /**
     * Set by stopAncUserTrigger when the request is made, then read by doStopAncUserTrigger when
     * the flow runs, which reports success if it is true and cancels otherwise.
     */
    private boolean ancUserTriggerRunning = false;
    /**
     * Shared by the GET and SET ear canal compensation flows: doGetEarCanalCompensationStatus
     * replaces it with a new object, while doSetEarCanalCompensationStatus only updates its on/off
     * field, so a SET starts from whatever filters the last notification stored.
     */
    private LorvevelEarCanalCompensationInfo earCanalCompensationInfo = new LorvevelEarCanalCompensationInfo();

    /**
     * Cached by onStatusChanged so that onPartnerStatusChanged can pair it with the level in a
     * single LorvevelSidetoneInfo.
     */
    boolean sidetoneOn = false;

    public AncDeviceControl(Connector connector) {
        super(connector);
        // Assigned before the controllers are built because it is the key each controller
        // registers this listener under.
        tag = "AB1568DeviceControl";
        touchPassthroughController = new MmiManager(targetAddress, deviceRecord, transport);
        touchPassthroughController.addListener(tag, this);
        touchPassthroughController.setStopWhenFail(true);

        // Uses the same target address, device record and transport as the MMI controller, so both
        // controllers address the same device.
        ancUserTriggerController = new AncManager(targetAddress, deviceRecord, transport);
        ancUserTriggerController.registerListener(tag, this);
        ancUserTriggerController.setStopOnFail(true);
    }

    /**
     * Turns a nonzero environment-detection status byte into a user-facing message; for example
     * 0x04 yields "Please turn off PassThrough.", and any code outside 1 to 4 yields "unknown
     * error".
     */
    private String getErrorMessage(byte code) {
        switch (code) {
            case 0x01:
                return "Please turn on ANC.";
            case 0x02:
                return "Please check partner status.";
            case 0x03:
                return "Please check feature enable status.";
            case 0x04:
                return "Please turn off PassThrough.";
            default:
                return "unknown error";
        }
    }

    /**
     * Converts a device filter code into a UI_ANC_FILTER ordinal. Codes 0-4 and 9-11 are mapped.
     * Any other code, including the hybrid codes 5-7 that getFilterOrdinal accepts, returns
     * 0.
     */
    private int mapToFilterOrdinal(int filterIndex) {
        // Example: device code 10 selects PassThrough2 and its enum ordinal is returned; code 8
        // reaches the default branch and returns 0 without looking up any constant.
        LorvevelAncSettings.UI_ANC_FILTER uiFilter;
        switch (filterIndex) {
            case 0: {
                uiFilter = LorvevelAncSettings.UI_ANC_FILTER.OFF;
                break;
            }
            case 1: {
                uiFilter = LorvevelAncSettings.UI_ANC_FILTER.ANC1;
                break;
            }
            case 2: {
                uiFilter = LorvevelAncSettings.UI_ANC_FILTER.ANC2;
                break;
            }
            case 3: {
                uiFilter = LorvevelAncSettings.UI_ANC_FILTER.ANC3;
                break;
            }
            case 4: {
                uiFilter = LorvevelAncSettings.UI_ANC_FILTER.ANC4;
                break;
            }
            case 9: {
                uiFilter = LorvevelAncSettings.UI_ANC_FILTER.PassThrough1;
                break;
            }
            case 10: {
                uiFilter = LorvevelAncSettings.UI_ANC_FILTER.PassThrough2;
                break;
            }
            case 11: {
                uiFilter = LorvevelAncSettings.UI_ANC_FILTER.PassThrough3;
                break;
            }
            default:
                return 0;
        }
        return uiFilter.ordinal();
    }

    @Override
    public void getSidetoneState(LorvevelDeviceListener listener) {
        // Needs no params; doGetSidetoneStatus queues both a state and a level query, and the
        // single reply is assembled in onPartnerStatusChanged.
        logger.d(tag, "function = getSidetoneStatus");
        FlowRequest req = new FlowRequest(LorvevelSdkManager.FlowType.GET_SIDETONE_STATUS, LorvevelMessageID.SIDETONE_STATUS, listener);
        LorvevelSdkManager.getInstance().addFlow(req);
    }

    @Override
    public void onStatusChanged(byte status) {
        logger.d(tag, "function = notifySidetoneState");
        // Any nonzero status byte counts as on; only 0x00 is off.
        sidetoneOn = status != 0x00;
    }

    @Override
    public void onPartnerStatusChanged(short status) {
        String functionName = "notifySidetoneLevel";
        logger.d(tag, "function = " + functionName);
        // The short argument is used as the sidetone level and combined with the on flag cached by
        // onStatusChanged, so the state reply has to be handled before this one for the flag to be
        // current.
        LorvevelSidetoneInfo info = new LorvevelSidetoneInfo(sidetoneOn, status);
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.SIDETONE_STATUS);
        msg.setMsgContent(info);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

    @Override
    public void setSidetoneState(LorvevelSidetoneInfo info, LorvevelDeviceListener listener) {
        // The info object is stored whole under sidetoneInfoKey; doSetSidetoneStatus splits it
        // into the on flag and the level when the flow runs.
        logger.d(tag, "function = setSidetoneStatus" + ": isOn: " + info.isOn() + "; level: " + info.getLevel());
        HashMap<String, Object> params = new HashMap<>();
        params.put(sidetoneInfoKey, info);
        FlowRequest req = new FlowRequest(LorvevelSdkManager.FlowType.SET_SIDETONE_STATUS, LorvevelMessageID.SIDETONE_STATUS, params, listener);
        LorvevelSdkManager.getInstance().addFlow(req);
    }

    @Override
    public void getAdvancedPassthroughStatus(LorvevelDeviceListener listener) {
        FlowRequest req = new FlowRequest(LorvevelSdkManager.FlowType.GET_ADVANCED_PASSTHROUGH_STATUS, LorvevelMessageID.ADVANCED_PASSTHROUGH_STATUS, listener);
        LorvevelSdkManager.getInstance().addFlow(req);
    }

    @Override
    public void onProgress(int moduleId, int value) {
        logger.d(tag, "function = notifyUpdateDeviceStatus");
        // Only advanced passthrough notifications are published here, as global results carrying
        // the raw value; every other module id is passed to the superclass.
        if (moduleId == LorvevelNotifyModuleId.NOTIFY_ADVANCED_PASSTHROUGH.getValue()) {
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.ADVANCED_PASSTHROUGH_STATUS);
            msg.setMsgContent(value);
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        } else {
            super.onProgress(moduleId, value);
        }
    }

    @Override
    public void onAdvancedPassthroughChanged(byte status) {
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.ADVANCED_PASSTHROUGH_STATUS);
        msg.setMsgContent((int) status);
        // Only 0x00 and 0x01 are valid states; any other byte is still sent as content but marked
        // STATUS_FAIL. The byte is widened to int with its sign, so 0xFF arrives as -1.
        LorvevelStatusCode code = status == 0x00 || status == 0x01 ? LorvevelStatusCode.STATUS_SUCCESS : LorvevelStatusCode.STATUS_FAIL;
        updateResult(code, msg);
    }

    @Override
    public void setAdvancedPassthroughStatus(int status, LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        // The value is not range-checked here; doSetAdvancedPassthroughStatus checks it when the
        // flow runs.
        params.put(advancedPassthroughStatusKey, status);
        FlowRequest req = new FlowRequest(LorvevelSdkManager.FlowType.SET_ADVANCED_PASSTHROUGH_STATUS,
                LorvevelMessageID.ADVANCED_PASSTHROUGH_STATUS, params, listener);
        LorvevelSdkManager.getInstance().addFlow(req);
    }


    @Override
    public void getTouchStatus(LorvevelDeviceListener listener) {
        FlowRequest req = new FlowRequest(LorvevelSdkManager.FlowType.GET_TOUCH_STATUS, LorvevelMessageID.TOUCH_STATUS, listener);
        LorvevelSdkManager.getInstance().addFlow(req);
    }

    @Override
    public void onTouchChanged(byte status) {
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.TOUCH_STATUS);
        msg.setMsgContent((int) status);
        // Same rule as advanced passthrough: 0x00 or 0x01 succeed, anything else fails with the
        // signed int value as content.
        LorvevelStatusCode code = status == 0x00 || status == 0x01 ? LorvevelStatusCode.STATUS_SUCCESS : LorvevelStatusCode.STATUS_FAIL;
        updateResult(code, msg);
    }

    @Override
    public void setTouchStatus(int status, LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put(touchStatusKey, status);
        FlowRequest req = new FlowRequest(LorvevelSdkManager.FlowType.SET_TOUCH_STATUS, LorvevelMessageID.TOUCH_STATUS, params, listener);
        LorvevelSdkManager.getInstance().addFlow(req);
    }

    @Override
    public void startAncUserTrigger(LorvevelAncUserTriggerSettings settings, LorvevelDeviceListener listener) {
        logger.d(tag, "startAncUserTrigger-begin");

        HashMap<String, Object> params = new HashMap<>();
        // Only the two paths travel with the request; AncCalculator is handed them when
        // doStartAncUserTrigger runs.
        params.put(ancUserTriggerInputPathKey, settings.getInputPath());
        params.put(ancUserTriggerOutputPathKey, settings.getOutputPath());

        // The reply is matched in notifyAncUserTriggerStatus, which answers only while a
        // START_ANC_USER_TRIGGER flow is running.
        FlowRequest req = new FlowRequest(LorvevelSdkManager.FlowType.START_ANC_USER_TRIGGER, LorvevelMessageID.ANC_USER_TRIGGER_STATUS, params, listener);
        LorvevelSdkManager.getInstance().addFlow(req);
        logger.d(tag, "startAncUserTrigger-end");
    }

    @Override
    public void stopAncUserTrigger(LorvevelDeviceListener listener) {
        logger.d(tag, "stopAncUserTrigger-begin");

        // Looks up the SDK's current device control and casts it; this throws ClassCastException
        // if that control is not an AncDeviceControl.
        AncDeviceControl control = (AncDeviceControl) LorvevelSdkManager.getInstance().getDeviceControl();
        // The result is captured now, at request time, not when the STOP flow executes;
        // doStopAncUserTrigger only reads this stored flag.
        ancUserTriggerRunning = control.getAncUserTriggerController().triggerAncUserStart();

        FlowRequest req = new FlowRequest(LorvevelSdkManager.FlowType.STOP_ANC_USER_TRIGGER, LorvevelMessageID.ANC_USER_TRIGGER_STATUS, listener);
        LorvevelSdkManager.getInstance().addFlow(req);
        logger.d(tag, "stopAncUserTrigger-end");
    }

    @Override
    public void updateAncUserTriggerCoef(LorvevelAncUserTriggerSettings settings, LorvevelDeviceListener listener) {
        logger.d(tag, "updateAncUserTriggerCoef-begin");

        HashMap<String, Object> map = new HashMap<>();
        // Offsets go under the threshold keys and ANC data under the coefficient keys;
        // doUpdateAncUserTriggerCoef and onByteEvent read them back with int and byte[] casts, so
        // the getters' types must match those casts.
        map.put(leftUserUnawareThresholdKey, settings.getLeftAncOffset());
        map.put(rightUserUnawareThresholdKey, settings.getRightAncOffset());
        map.put(leftUserTriggerCoefKey, settings.getLeftAncData());
        map.put(rightUserTriggerCoefKey, settings.getRightAncData());
        FlowRequest req = new FlowRequest(LorvevelSdkManager.FlowType.UPDATE_ANC_USER_TRIGGER_COEF,
                LorvevelMessageID.ANC_USER_TRIGGER_STATUS, map, listener);
        LorvevelSdkManager.getInstance().addFlow(req);
        logger.d(tag, "updateAncUserTriggerCoef-end");
    }

    @Override
    public void restoreAncUserTriggerCoef(LorvevelDeviceListener listener) {
        logger.d(tag, "restoreAncUserTriggerCoef-begin");
        // Carries no params; the reply in onByteEvent reports status 1 with AncCalculator's
        // default filter code.
        FlowRequest req = new FlowRequest(LorvevelSdkManager.FlowType.RESTORE_ANC_USER_TRIGGER_COEF, LorvevelMessageID.ANC_USER_TRIGGER_STATUS, listener);
        LorvevelSdkManager.getInstance().addFlow(req);
        logger.d(tag, "restoreAncUserTriggerCoef-end");
    }

    @Override
    public void getEarCanalCompensationStatus(LorvevelDeviceListener listener) {
        logger.d(tag, "getEarCanalCompensationStatus-begin");
        // The result is built across onByteShort and notifyEarCanalCompensationStatus while this
        // flow is the running one.
        FlowRequest req = new FlowRequest(LorvevelSdkManager.FlowType.GET_EAR_CANAL_COMPENSATION_STATUS, LorvevelMessageID.ANC_USER_TRIGGER_STATUS, listener);
        LorvevelSdkManager.getInstance().addFlow(req);
        logger.d(tag, "getEarCanalCompensationStatus-end");
    }

    @Override
    public void setEarCanalCompensationStatus(LorvevelEarCanalCompensationInfo info, LorvevelDeviceListener listener) {
        logger.d(tag, "setEarCanalCompensationStatus-begin");

        HashMap<String, Object> map = new HashMap<>();
        // Only the on/off field of this info is used; doSetEarCanalCompensationStatus copies it
        // into the shared earCanalCompensationInfo.
        map.put(earCanalCompensationStatusKey, info);
        FlowRequest req = new FlowRequest(LorvevelSdkManager.FlowType.SET_EAR_CANAL_COMPENSATION_STATUS, LorvevelMessageID.ANC_USER_TRIGGER_STATUS, map, listener);
        LorvevelSdkManager.getInstance().addFlow(req);
        logger.d(tag, "setEarCanalCompensationStatus-end");
    }

    @Override
    public void notifyEarCanalCompensationStatus(byte status, byte earCanalCompensationFilterIndex, byte defaultEarCanalCompensationFilterIndex) {
        logger.d(tag, "notifyEarCanalCompensationStatus");

        // While a GET flow runs, the reply fills the shared info with the status and both filters,
        // each converted from a device index to a UI ordinal through mapToFilterOrdinal.
        if (LorvevelSdkManager.runningFlow != null && LorvevelSdkManager.runningFlow.getType() == LorvevelSdkManager.FlowType.GET_EAR_CANAL_COMPENSATION_STATUS) {
            earCanalCompensationInfo.setEarCanalCompensationStatus(status);
            earCanalCompensationInfo.setEarCanalCompensationFilter(mapToFilterOrdinal(earCanalCompensationFilterIndex));
            earCanalCompensationInfo.setDefaultFilter(mapToFilterOrdinal(defaultEarCanalCompensationFilterIndex));

            // On/off is derived: it is 1 only when the filter stored earlier by onByteShort equals
            // the compensation filter and status is 0x01. Example: current device filter 3 and
            // compensation filter 3 with status 0x01 give 1; the same filters with status 0x00
            // give 0.
            if (earCanalCompensationInfo.getFilter() == mapToFilterOrdinal(earCanalCompensationFilterIndex) && status == 0x01) {
                earCanalCompensationInfo.setEarCanalCompensationOnOff(1);
            } else {
                earCanalCompensationInfo.setEarCanalCompensationOnOff(0);
            }

            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.EAR_CANAL_COMPENSATION_STATUS);
            msg.setMsgContent(earCanalCompensationInfo);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);

        } else if (LorvevelSdkManager.runningFlow != null && LorvevelSdkManager.runningFlow.getType() == LorvevelSdkManager.FlowType.SET_EAR_CANAL_COMPENSATION_STATUS) {
            // In a SET flow the stored on/off is the value the caller asked for, copied in by
            // doSetEarCanalCompensationStatus, not one derived from the device.
            earCanalCompensationInfo.setEarCanalCompensationStatus(status);
            earCanalCompensationInfo.setEarCanalCompensationFilter(mapToFilterOrdinal(earCanalCompensationFilterIndex));
            earCanalCompensationInfo.setDefaultFilter(mapToFilterOrdinal(defaultEarCanalCompensationFilterIndex));

            // Turning compensation on requires status 0x01; otherwise the flow fails with a prompt
            // and no filter command is queued.
            if (earCanalCompensationInfo.getEarCanalCompensationOnOff() == 1 && status != 0x01) {
                LorvevelBaseMsg msg = new LorvevelBaseMsg();
                msg.setMessageId(LorvevelMessageID.EAR_CANAL_COMPENSATION_STATUS);
                msg.setMsgContent("Please do ear canal testing first.");
                updateResult(LorvevelStatusCode.STATUS_FAIL, msg);
                return;
            }
            // The raw device indices, not the UI ordinals, are queued, and onByteEvent reports the
            // outcome. Example: with indices 2 and 1, a request for on queues 2 and a request for
            // off queues 1.
            if (earCanalCompensationInfo.getEarCanalCompensationOnOff() == 1) {
                ancUserTriggerController.enqueueDelayed(earCanalCompensationFilterIndex);
            } else {
                ancUserTriggerController.enqueueDelayed(defaultEarCanalCompensationFilterIndex);
            }
        }
    }

    @Override
    public void notifyAncUserTriggerStatus(AncParamSet ancParamSet) {
        // Ignored unless a START_ANC_USER_TRIGGER flow is running.
        if (LorvevelSdkManager.runningFlow == null || LorvevelSdkManager.runningFlow.getType() != LorvevelSdkManager.FlowType.START_ANC_USER_TRIGGER)
            return;
        // Copies each field of the device parameter set into the SDK settings type one to one.
        LorvevelAncUserTriggerSettings settings = new LorvevelAncUserTriggerSettings();
        settings.setStatus(ancParamSet.getStatus());
        settings.setFilter(ancParamSet.getFilter());
        settings.setLeftAncOffset(ancParamSet.getLeftAncOffset());
        settings.setLeftAncData(ancParamSet.getLeftAncData());
        settings.setRightAncOffset(ancParamSet.getRightAncOffset());
        settings.setRightAncData(ancParamSet.getRightAncData());
        // Send start ANC user trigger result
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.ANC_USER_TRIGGER_STATUS);
        msg.setMsgContent(settings);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);

        // After the result is sent, a fixed AncDeviceData is published to AncListenerManager: both
        // gains and env are built from zero bytes, so they are 0.0, 0.0 and 0; only the last value
        // comes from nonzero bytes.
        double ancGainL = HexUtil.bytesToShort((byte) 0x00, (byte) 0x00) / 100.0;
        double ancGainR = HexUtil.bytesToShort((byte) 0x00, (byte) 0x00) / 100.0;
        short env = HexUtil.bytesToShort((byte) 0x00, (byte) 0x00);
        short uat = HexUtil.bytesToShort((byte) 0x20, (byte) 0xAC);
        AncDeviceData deviceData = new AncDeviceData(0, ancGainL, ancGainR, env, uat);
        logger.d(tag, "notifyUpdateDeviceData: module id = 300");
        AncListenerManager.getInstance().notifyDeviceData(0x12C, deviceData);
    }

    @Override
    public void notifyEnvironmentDetectionInfo(AncDeviceData deviceData) {
        logger.d(tag, "function = notifyEnvironmentDetectionInfo");
        LorvevelEnvironmentDetectionInfo environmentDetectionInfo;
        // Ignored unless a GET_ENVIRONMENT_DETECTION_INFO flow is running;
        // notifyEnvironmentDetectionStatus handles failures for that same flow.
        if (LorvevelSdkManager.runningFlow == null || LorvevelSdkManager.runningFlow.getType() != LorvevelSdkManager.FlowType.GET_ENVIRONMENT_DETECTION_INFO)
            return;
        // When the agent is the right earbud, the D and E values are passed in swapped order; A, B
        // and C keep their positions.
        if (agentIsRight) {
            environmentDetectionInfo = new LorvevelEnvironmentDetectionInfo(deviceData.getEnvA(), deviceData.getEnvB(), deviceData.getEnvC(), deviceData.getEnvE(), deviceData.getEnvD());
        } else {
            environmentDetectionInfo = new LorvevelEnvironmentDetectionInfo(deviceData.getEnvA(), deviceData.getEnvB(), deviceData.getEnvC(), deviceData.getEnvD(), deviceData.getEnvE());
        }
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.ENVIRONMENT_DETECTION_INFO);
        msg.setMsgContent(environmentDetectionInfo);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

    @Override
    public void onUpdateDeviceData(int moduleId, Object data) {
        // Unsolicited counterpart of notifyEnvironmentDetectionInfo: same D/E ordering rule, but
        // sent as a global result without any running-flow check. Other module ids are not handled
        // here.
        if (moduleId == LorvevelNotifyModuleId.NOTIFY_ENVIRONMENT_DETECTION_INFO.getValue()) {
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.ENVIRONMENT_DETECTION_INFO);
            AncDeviceData deviceData = (AncDeviceData) data;
            msg.setMsgContent(agentIsRight
                    ? new LorvevelEnvironmentDetectionInfo(deviceData.getEnvA(), deviceData.getEnvB(), deviceData.getEnvC(), deviceData.getEnvE(), deviceData.getEnvD())
                    : new LorvevelEnvironmentDetectionInfo(deviceData.getEnvA(), deviceData.getEnvB(), deviceData.getEnvC(), deviceData.getEnvD(), deviceData.getEnvE()));
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }
    }


    @Override
    public void getEnvironmentDetectionInfo(LorvevelDeviceListener listener) {
        logger.d(tag, "function = getEnvironmentDetectionInfo");
        // doGetEnvironmentDetectionInfo queues two commands; results for this flow are handled in
        // notifyEnvironmentDetectionInfo and, for failures, notifyEnvironmentDetectionStatus.
        FlowRequest req = new FlowRequest(LorvevelSdkManager.FlowType.GET_ENVIRONMENT_DETECTION_INFO, LorvevelMessageID.ENVIRONMENT_DETECTION_INFO, listener);
        LorvevelSdkManager.getInstance().addFlow(req);
    }

    @Override
    public void getEnvironmentDetectionStatus(LorvevelDeviceListener listener) {
        logger.d(tag, "function = getEnvironmentDetectionStatus");
        FlowRequest req = new FlowRequest(LorvevelSdkManager.FlowType.GET_ENVIRONMENT_DETECTION_STATUS, LorvevelMessageID.ENVIRONMENT_DETECTION_STATUS, listener);
        LorvevelSdkManager.getInstance().addFlow(req);
    }

    @Override
    public void notifyEnvironmentDetectionStatus(byte status, byte enable) {
        // For GET or SET status flows, status 0 reports success with the enable byte as an int,
        // and any other status fails with getErrorMessage's text. Example: status 0x01 fails with
        // "Please turn on ANC.".
        if ((LorvevelSdkManager.runningFlow != null) && (LorvevelSdkManager.runningFlow.getType() == LorvevelSdkManager.FlowType.GET_ENVIRONMENT_DETECTION_STATUS
                || LorvevelSdkManager.runningFlow.getType() == LorvevelSdkManager.FlowType.SET_ENVIRONMENT_DETECTION_STATUS)) {
            // Result message
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.ENVIRONMENT_DETECTION_STATUS);

            LorvevelStatusCode statusCode;
            if (status == 0) {
                statusCode = LorvevelStatusCode.STATUS_SUCCESS;
                msg.setMsgContent((int) enable);
            } else {
                statusCode = LorvevelStatusCode.STATUS_FAIL;
                msg.setMsgContent(getErrorMessage(status));
            }
            updateResult(statusCode, msg);
        } else if ((LorvevelSdkManager.runningFlow != null) && (LorvevelSdkManager.runningFlow.getType() == LorvevelSdkManager.FlowType.GET_ENVIRONMENT_DETECTION_INFO)) {
            // Environment detection info

            // Result message
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            // For an info flow only a failing status ends the flow here; on status 0 nothing is
            // sent, which leaves the result to notifyEnvironmentDetectionInfo.
            msg.setMessageId(LorvevelMessageID.ENVIRONMENT_DETECTION_INFO);
            if (status != 0) {
                msg.setMsgContent(getErrorMessage(status));
                updateResult(LorvevelStatusCode.STATUS_FAIL, msg);
            }
        }
    }

    @Override
    public void setEnvironmentDetectionStatus(int status, LorvevelDeviceListener listener) {
        logger.d(tag, "function = setEnvironmentDetectionStatus");

        HashMap<String, Object> params = new HashMap<>();
        // The int is checked when doSetEnvironmentDetectionStatus runs;
        // notifyEnvironmentDetectionStatus answers this SET flow as well as the GET one.
        params.put(environmentDetectionStatusKey, status);
        FlowRequest req = new FlowRequest(LorvevelSdkManager.FlowType.SET_ENVIRONMENT_DETECTION_STATUS, LorvevelMessageID.ENVIRONMENT_DETECTION_STATUS, params, listener);
        LorvevelSdkManager.getInstance().addFlow(req);
    }

    @Override
    public void getShareModeState(LorvevelDeviceListener listener) {
        FlowRequest req = new FlowRequest(LorvevelSdkManager.FlowType.GET_SHARE_MODE_STATE, LorvevelMessageID.SHARE_MODE_STATE, listener);
        LorvevelSdkManager.getInstance().addFlow(req);
    }

    @Override
    public void setShareMode(byte status, LorvevelDeviceListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        // The byte is autoboxed to a Byte, which doSetShareMode's (byte) cast unboxes; the literal
        // key must match the one read there.
        params.put("SHARE_MODE_ONOFF", status);
        FlowRequest req = new FlowRequest(LorvevelSdkManager.FlowType.SET_SHARE_MODE, LorvevelMessageID.SHARE_MODE_STATE, params, listener);
        LorvevelSdkManager.getInstance().addFlow(req);
    }

    @Override
    public void setAutoPlayPauseStatus(boolean status, LorvevelDeviceListener listener) {
        String functionName = "setAutoPlayPauseStatus";
        logger.d(tag, "function = " + functionName + ": enableOrNot: " + status);
        HashMap<String, Object> params = new HashMap<>();
        // Stored as a Boolean under a literal key; doSetAutoPlayPauseStatus casts it back to
        // boolean.
        params.put("AUTO_PAUSE_ONOFF", status);
        FlowRequest request = new FlowRequest(LorvevelSdkManager.FlowType.SET_AUTO_PLAY_PAUSE_STATUS,
                LorvevelMessageID.AUTO_PAUSE, params, listener);
        LorvevelSdkManager.getInstance().addFlow(request);
    }

    @Override
    public void getAutoPlayPauseStatus(LorvevelDeviceListener listener) {
        String functionName = "getAutoPlayPauseStatus";
        logger.d(tag, "function = " + functionName);
        FlowRequest request = new FlowRequest(LorvevelSdkManager.FlowType.GET_AUTO_PLAY_PAUSE_STATUS,
                LorvevelMessageID.AUTO_PAUSE, listener);
        LorvevelSdkManager.getInstance().addFlow(request);
    }


    @Override
    public void setAutoPowerOffStatus(int status, LorvevelDeviceListener listener) {
        String functionName = "setAutoPowerOffStatus";
        logger.d(tag, "function = " + functionName + ": autoPowerOff: " + status);
        HashMap<String, Object> params = new HashMap<>();
        // The caller's value stays in the params map unscaled; doSetAutoPowerOffStatus converts a
        // local copy for the device, and onAutoPowerOffSet echoes this original value back.
        params.put("AUTO_POWER_OFF_INTERVAL", status);
        FlowRequest request = new FlowRequest(LorvevelSdkManager.FlowType.SET_AUTO_POWER_OFF_STATUS,
                LorvevelMessageID.AUTO_POWER_OFF, params, listener);
        LorvevelSdkManager.getInstance().addFlow(request);
    }

    @Override
    public void getAutoPowerOffStatus(LorvevelDeviceListener listener) {
        String functionName = "getAutoPowerOffStatus";
        logger.d(tag, "function = " + functionName);
        FlowRequest request = new FlowRequest(LorvevelSdkManager.FlowType.GET_AUTO_POWER_OFF_STATUS,
                LorvevelMessageID.AUTO_POWER_OFF, listener);
        LorvevelSdkManager.getInstance().addFlow(request);
    }


    @Override
    public void getSealingStatusWithMusic(String mode, LorvevelDeviceListener listener) {
        // Only logs an error; the listener receives no result.
        logger.e(tag, "error = Not support");
    }

    @Override
    public void onEnvironmentMessage(String currentStatus) {

    }

    @Override
    protected boolean executeFlow(FlowRequest req) {
        logger.d(tag, "function = execFlow");
        switch (req.getType()) {
            case GET_SHARE_MODE_STATE: {
                doGetShareModeState(req);
                break;
            }
            case SET_SHARE_MODE: {
                doSetShareMode(req);
                break;
            }
            case SET_GESTURE_STATUS: {
                doSetGestureStatus(req);
                break;
            }
            case GET_TOUCH_STATUS: {
                doGetTouchStatus(req);
                break;
            }
            case SET_TOUCH_STATUS: {
                doSetTouchStatus(req);
                break;
            }
            case GET_AUTO_PLAY_PAUSE_STATUS: {
                doGetAutoPlayPauseStatus(req);
                break;
            }
            case SET_AUTO_PLAY_PAUSE_STATUS: {
                doSetAutoPlayPauseStatus(req);
                break;
            }
            case GET_AUTO_POWER_OFF_STATUS: {
                doGetAutoPowerOffStatus(req);
                break;
            }
            case SET_AUTO_POWER_OFF_STATUS: {
                doSetAutoPowerOffStatus(req);
                break;
            }
            case GET_SIDETONE_STATUS: {
                doGetSidetoneStatus(req);
                break;
            }
            case SET_SIDETONE_STATUS: {
                doSetSidetoneStatus(req);
                break;
            }
            case GET_ADVANCED_PASSTHROUGH_STATUS: {
                doGetAdvancedPassthroughStatus(req);
                break;
            }
            case START_ANC_USER_TRIGGER: {
                doStartAncUserTrigger(req);
                break;
            }
            case STOP_ANC_USER_TRIGGER: {
                doStopAncUserTrigger(req);
                break;
            }
            case RESTORE_ANC_USER_TRIGGER_COEF: {
                doRestoreAncUserTriggerCoef(req);
                break;
            }
            case UPDATE_ANC_USER_TRIGGER_COEF: {
                doUpdateAncUserTriggerCoef(req);
                break;
            }
            case GET_EAR_CANAL_COMPENSATION_STATUS: {
                doGetEarCanalCompensationStatus(req);
                break;
            }
            case SET_EAR_CANAL_COMPENSATION_STATUS: {
                doSetEarCanalCompensationStatus(req);
                break;
            }
            case SET_ADVANCED_PASSTHROUGH_STATUS: {
                doSetAdvancedPassthroughStatus(req);
                break;
            }
            case GET_ENVIRONMENT_DETECTION_INFO: {
                doGetEnvironmentDetectionInfo(req);
                break;
            }
            case GET_ENVIRONMENT_DETECTION_STATUS: {
                doGetEnvironmentDetectionStatus(req);
                break;
            }
            case SET_ENVIRONMENT_DETECTION_STATUS: {
                doSetEnvironmentDetectionStatus(req);
                break;
            }
            default: {
                return super.executeFlow(req);
            }
        }
        return true;
    }

    public void doGetShareModeState(FlowRequest req) {
        logger.d(tag, "function = doGetShareModeState-begin");
        // The reply arrives in onShareModeStateChanged.
        touchPassthroughController.queueGetShareMode();
        logger.d(tag, "function = doGetShareModeState-end");
    }

    @Override
    public void onShareModeStateChanged(byte status) {
        logger.d(tag, "function = notifyShareModeState: " + HexUtil.toHexByte(status));
        LorvevelShareModeInfo info = new LorvevelShareModeInfo(status);
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.SHARE_MODE_STATE);
        msg.setMsgContent(info);

        // Without a running flow the state is treated as an unsolicited notification and published
        // globally; with one, it answers that flow.
        if (LorvevelSdkManager.runningFlow == null) {
            logger.d(tag, "error = mRunningFlow is null");
            updateGlobalResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        } else {
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }
    }

    public void doSetShareMode(FlowRequest req) {
        logger.d(tag, "function = doSetShareMode-begin");
        // Throws ClassCastException if the stored value is not a Byte, so setShareMode has to keep
        // putting a byte under this key.
        byte value = (byte) req.getParams().get("SHARE_MODE_ONOFF");
        touchPassthroughController.queueByteStage(value);
        logger.d(tag, "function = doSetShareMode-end");
    }

    @Override
    public void onShareModeChanged(byte status) {
        logger.d(tag, "function = notifySetShareModeStatus: " + HexUtil.toHexByte(status));
        FlowRequest request = LorvevelSdkManager.runningFlow;

        // With no running flow the reply is only logged. A nonzero status fails the flow with the
        // status in hex; 0x00 reports STATE_SET_SUCCESS rather than the raw byte.
        if (request == null) {
            logger.d(tag, "error = mRunningFlow is null");
        } else if (status != 0x00) {
            sendFail(request, "Failed to set share mode: status= " + HexUtil.toHexByte(status));
        } else {

            LorvevelShareModeInfo info = new LorvevelShareModeInfo(LorvevelShareModeInfo.ShareModeState.STATE_SET_SUCCESS);
            LorvevelBaseMsg msg = new LorvevelBaseMsg();
            msg.setMessageId(LorvevelMessageID.SHARE_MODE_STATE);
            msg.setMsgContent(info);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        }
    }

    @Override
    public void doSetAutoPlayPauseStatus(FlowRequest req) {
        logger.d(tag, "function = doSetAutoPlayPauseStatus-begin");
        boolean onOff = (boolean) req.getParams().get("AUTO_PAUSE_ONOFF");
        touchPassthroughController.queueSetAutoPlayPause(onOff);
        logger.d(tag, "function = doSetAutoPlayPauseStatus-end");
    }

    @Override
    public void doGetAutoPlayPauseStatus(FlowRequest req) {
        logger.d(tag, "function = doGetAutoPlayPauseStatus-begin");
        touchPassthroughController.queueGetAutoPlayPause();
        logger.d(tag, "function = doGetAutoPlayPauseStatus-end");
    }

    public void doGetAutoPowerOffStatus(FlowRequest req) {
        logger.d(tag, "function = doGetAutoPowerOffStatus-begin");
        touchPassthroughController.queueGetAutoPowerOff();
        logger.d(tag, "function = doGetAutoPowerOffStatus-end");
    }

    public void doSetAutoPowerOffStatus(FlowRequest req) {
        logger.d(tag, "function = doSetAutoPowerOffStatus-begin");
        int interval = (int) req.getParams().get("AUTO_POWER_OFF_INTERVAL");
        // Converts to the device unit by multiplying by 60; enable is false only when the result
        // is zero or negative. Example: 5 becomes 300 with enable true, and 0 stays 0 with enable
        // false. Only the local copy changes, so the params map still holds 5.
        interval *= 60;
        boolean enable = interval > 0;
        touchPassthroughController.queueSetAutoPowerOff(enable, interval);
        logger.d(tag, "function = doSetAutoPowerOffStatus-end");
    }

    @Override
    public void onAutoPowerOffStatus(byte enable, int value) {
        logger.d(tag, "function = notifyAutoPowerOffStatus");
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.AUTO_POWER_OFF);
        // Reverses the scaling by 60 with integer division, which truncates: 300 gives 5 and 90
        // gives 1. The enable byte is not used.
        msg.setMsgContent(value / 60);
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

    @Override
    public void onAutoPowerOffSet(byte status) {
        logger.d(tag, "function = notifySetAutoPowerOffStatus");
        // Without a running flow the reply is dropped after logging.
        if (LorvevelSdkManager.runningFlow == null) {
            logger.d(tag, "error = mRunningFlow is null");
            return;
        }

        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.AUTO_POWER_OFF);
        // Echoes the interval the caller asked for, taken from the running flow's params, instead
        // of a value read back from the device.
        msg.setMsgContent((int) LorvevelSdkManager.runningFlow.getParams().get("AUTO_POWER_OFF_INTERVAL"));
        updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
    }

    public void doGetSidetoneStatus(FlowRequest req) {
        logger.d(tag, "function = doGetSidetoneStatus-begin");
        // Queues state before level; onStatusChanged caches the state and onPartnerStatusChanged
        // builds the single result from both.
        touchPassthroughController.queueGetSidetoneState();
        touchPassthroughController.queueGetSidetoneLevel();
        logger.d(tag, "function = doGetSidetoneStatus-end");
    }

    public void doSetSidetoneStatus(FlowRequest req) {
        logger.d(tag, "function = doSetSidetoneStatus-begin");
        // Splits the stored info into two queued stages, the on flag first and then the level.
        LorvevelSidetoneInfo info = (LorvevelSidetoneInfo) req.getParams().get(sidetoneInfoKey);
        touchPassthroughController.queueFlagStage(info.isOn());
        touchPassthroughController.queueShortStage(info.getLevel());
        logger.d(tag, "function = doSetSidetoneStatus-end");
    }

    @Override
    public void doGetTouchStatus(FlowRequest req) {
        logger.d(tag, "function = doGetTouchStatus-begin");
        touchPassthroughController.queueGetTouch();
        logger.d(tag, "function = doGetTouchStatus-end");
    }

    public void doGetAdvancedPassthroughStatus(FlowRequest req) {
        logger.d(tag, "function = doGetAdvancedPassthroughStatus-begin");
        touchPassthroughController.queueGetAdvancedPassthrough();
        logger.d(tag, "function = doGetAdvancedPassthroughStatus-end");
    }

    public void doSetAdvancedPassthroughStatus(FlowRequest req) {
        logger.d(tag, "function = doSetAdvancedPassthroughStatus-begin");
        int status = (int) req.getParams().get(advancedPassthroughStatusKey);
        // Values other than 0 or 1 are cancelled.
        if (status == 0) {
            touchPassthroughController.queueSetAdvancedPassthrough(false);
        } else if (status == 1) {
            touchPassthroughController.queueSetAdvancedPassthrough(true);
        } else {
            sendCancel(req, "Invalid status: " + status);
        }
        logger.d(tag, "function = doSetAdvancedPassthroughStatus-end");
    }

    public void doStartAncUserTrigger(FlowRequest req) {
        logger.d(tag, "doStartAncUserTrigger-begin");

        String inputPath = (String) req.getParams().get(ancUserTriggerInputPathKey);
        String outputPath = (String) req.getParams().get(ancUserTriggerOutputPathKey);

        // When the controller reports enabled but the SDK sees no partner, the request is
        // cancelled before any library initialisation.
        if (getAncUserTriggerController().isEnabled() && !LorvevelSdkManager.getInstance().partnerExists) {
            String errorMessage = "ANC user trigger init fail, please check partner is connected.";
            logger.d(tag, "StartAncUserTrigger: " + errorMessage);
            sendCancel(req, errorMessage);
            return;
        }

        // Initialises the calculator with the two paths; on failure the cancel message appends
        // AncCalculator.lastInitError.
        if (!AncCalculator.initAncUserTrigger(inputPath, outputPath)) {
            String errorMessage = "ANC user trigger init fail, " + AncCalculator.lastInitError;
            logger.d(tag, "StartAncUserTrigger: " + errorMessage);

            sendCancel(req, errorMessage);
            return;
        }

        // Version and file status are read only after a successful init; the version is only
        // logged.
        int version = AncCalculator.getLibVersion();
        logger.d(tag, "lib_version = " + version);

        int status = AncCalculator.getFileStatus();
        logger.d(tag, "check_file_status = " + status);

        // File status 1 and 2 cancel with their own messages; any other value lets the trigger
        // start.
        if (status == 1) {
            String errorMessage = "ANC user trigger init fail, parameters error in ut_para.txt file.";
            sendCancel(req, errorMessage);
            return;
        } else if (status == 2) {
            String errorMessage = "ANC user trigger init fail, version error in ut_para.txt file.";
            sendCancel(req, errorMessage);
            return;
        }

        // Starts with this object's partner and side flags; the result is delivered through
        // notifyAncUserTriggerStatus.
        ancUserTriggerController.startUserTrigger(partnerExists, agentIsRight);
        logger.d(tag, "doStartAncUserTrigger-end");
    }

    public void doStopAncUserTrigger(FlowRequest req) {
        logger.d(tag, "doStopAncUserTrigger-begin");

        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        msg.setMessageId(LorvevelMessageID.ANC_USER_TRIGGER_STATUS);

        // Reads the flag captured by stopAncUserTrigger when the request was made; if that
        // controller call returned false, the flow is cancelled without any device command.
        if (ancUserTriggerRunning) {
            msg.setMsgContent(true);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        } else {
            sendCancel(req, "ANC user trigger isn't running.");
        }
        logger.d(tag, "doStopAncUserTrigger-end");
    }

    public void doUpdateAncUserTriggerCoef(FlowRequest req) {
        logger.d(tag, "doUpdateAncUserTriggerCoef-begin");
        // Rebuilds the parameter set from the four params written by updateAncUserTriggerCoef; a
        // missing threshold key makes the int cast throw NullPointerException on unboxing.
        AncParamSet ancUserTriggerSetting = new AncParamSet();
        ancUserTriggerSetting.setLeftUnawareThreshold((int) req.getParams().get(leftUserUnawareThresholdKey));
        ancUserTriggerSetting.setRightUnawareThreshold((int) req.getParams().get(rightUserUnawareThresholdKey));
        ancUserTriggerSetting.setLeftCoef((byte[]) req.getParams().get(leftUserTriggerCoefKey));
        ancUserTriggerSetting.setRightCoef((byte[]) req.getParams().get(rightUserTriggerCoefKey));
        // Success is reported by onByteEvent in its UPDATE_ANC_USER_TRIGGER_COEF branch.
        ancUserTriggerController.enqueueStartAnc(partnerExists, agentIsRight, ancUserTriggerSetting);
        logger.d(tag, "doUpdateAncUserTriggerCoef-end");
    }

    public void doRestoreAncUserTriggerCoef(FlowRequest req) {
        logger.d(tag, "doRestoreAncUserTriggerCoef-begin");
        // Success is reported by onByteEvent in its RESTORE_ANC_USER_TRIGGER_COEF branch.
        ancUserTriggerController.enqueueStopAnc(partnerExists);
        logger.d(tag, "doRestoreAncUserTriggerCoef-end");
    }

    public void doGetEarCanalCompensationStatus(FlowRequest req) {
        logger.d(tag, "doGetEarCanalCompensationStatus-begin");
        // Starts each GET from a fresh info object so values from an earlier flow do not carry
        // into onByteShort and notifyEarCanalCompensationStatus.
        earCanalCompensationInfo = new LorvevelEarCanalCompensationInfo();
        ancUserTriggerController.enqueueQuery(true);
        logger.d(tag, "doGetEarCanalCompensationStatus-end");
    }

    public void doSetEarCanalCompensationStatus(FlowRequest req) {
        logger.d(tag, "doSetEarCanalCompensationStatus-begin");
        LorvevelEarCanalCompensationInfo info = (LorvevelEarCanalCompensationInfo) req.getParams().get(earCanalCompensationStatusKey);
        // Only the requested on/off is copied; the filters keep the last notification's values
        // until the query reply overwrites them.
        earCanalCompensationInfo.setEarCanalCompensationOnOff(info.getEarCanalCompensationOnOff());
        ancUserTriggerController.enqueueQuery(false);
        logger.d(tag, "doSetEarCanalCompensationStatus-end");
    }

    public void doGetEnvironmentDetectionInfo(FlowRequest req) {
        logger.d(tag, "function = doGetEnvironmentDetectionInfo-begin");
        // Queues two commands in this order; for this flow, failures are reported by
        // notifyEnvironmentDetectionStatus and data by notifyEnvironmentDetectionInfo.
        ancUserTriggerController.enqueueSetFilter();
        ancUserTriggerController.enqueueSetMode();
        logger.d(tag, "function = doGetEnvironmentDetectionInfo-end");
    }

    public void doGetEnvironmentDetectionStatus(FlowRequest req) {
        logger.d(tag, "function = doGetEnvironmentDetectionStatus-begin");
        // Queues a single command; its reply is handled in notifyEnvironmentDetectionStatus.
        ancUserTriggerController.enqueueSetFilter();
        logger.d(tag, "function = doGetEnvironmentDetectionStatus-end");
    }

    public void doSetEnvironmentDetectionStatus(FlowRequest req) {
        logger.d(tag, "function = doSetEnvironmentDetectionStatus-begin");
        int enable = (int) req.getParams().get(environmentDetectionStatusKey);
        // Values other than 0 or 1 are cancelled.
        if (enable == 0) {
            ancUserTriggerController.enqueueSetParams(false);
        } else if (enable == 1) {
            ancUserTriggerController.enqueueSetParams(true);
        } else {
            sendCancel(req, "Invalid status: " + enable);
        }
        logger.d(tag, "function = doSetEnvironmentDetectionStatus-end");
    }

    @Override
    public void onByteEvent(byte status) {
        logger.d(tag, "OnAncTurnOn");
        LorvevelBaseMsg msg = new LorvevelBaseMsg();
        // Dispatches on the running flow: RESTORE reports status 1 with the default filter, UPDATE
        // reports status 0 with offsets and data echoed from the request, and SET ear canal
        // compensation reports the filter now in use. Any other case, including no running flow,
        // goes to the superclass.
        if ((LorvevelSdkManager.runningFlow != null) && (LorvevelSdkManager.runningFlow.getType() == LorvevelSdkManager.FlowType.RESTORE_ANC_USER_TRIGGER_COEF)) {
            LorvevelAncUserTriggerSettings settings = new LorvevelAncUserTriggerSettings();
            settings.setStatus(1);
            settings.setFilter(AncCalculator.defaultFilterCode);
            msg.setMessageId(LorvevelMessageID.ANC_USER_TRIGGER_STATUS);
            msg.setMsgContent(settings);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        } else if ((LorvevelSdkManager.runningFlow != null) && (LorvevelSdkManager.runningFlow.getType() == LorvevelSdkManager.FlowType.UPDATE_ANC_USER_TRIGGER_COEF)) {
            LorvevelAncUserTriggerSettings settings = new LorvevelAncUserTriggerSettings();
            settings.setStatus(0);
            settings.setFilter(AncCalculator.defaultFilterCode);
            settings.setLeftAncOffset((int) (LorvevelSdkManager.runningFlow.getParams().get(leftUserUnawareThresholdKey)));
            settings.setRightAncOffset((int) (LorvevelSdkManager.runningFlow.getParams().get(rightUserUnawareThresholdKey)));
            settings.setLeftAncData((byte[]) (LorvevelSdkManager.runningFlow.getParams().get(leftUserTriggerCoefKey)));
            settings.setRightAncData((byte[]) (LorvevelSdkManager.runningFlow.getParams().get(rightUserTriggerCoefKey)));
            msg.setMessageId(LorvevelMessageID.ANC_USER_TRIGGER_STATUS);
            msg.setMsgContent(settings);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        } else if ((LorvevelSdkManager.runningFlow != null) && (LorvevelSdkManager.runningFlow.getType() == LorvevelSdkManager.FlowType.SET_EAR_CANAL_COMPENSATION_STATUS)) {
            msg.setMessageId(LorvevelMessageID.EAR_CANAL_COMPENSATION_STATUS);
            // Chooses the compensation filter when on/off is 1 and the default filter otherwise;
            // both are UI ordinals stored by notifyEarCanalCompensationStatus.
            int filter = earCanalCompensationInfo.getEarCanalCompensationOnOff() == 1 ? earCanalCompensationInfo.getEarCanalCompensationFilter() : earCanalCompensationInfo.getDefaultFilter();
            earCanalCompensationInfo.setFilter(filter);
            msg.setMsgContent(earCanalCompensationInfo);
            updateResult(LorvevelStatusCode.STATUS_SUCCESS, msg);
        } else {
            super.onByteEvent(status);
        }
    }

    @Override
    public void onByteShort(byte filterIndex, short gain) {
        logger.d(tag, "notifyAncStatus");
        // During a GET ear canal compensation flow the current device filter is only recorded as a
        // UI ordinal, for the comparison in notifyEarCanalCompensationStatus, and the gain is
        // unused; otherwise the superclass handles it.
        if (LorvevelSdkManager.runningFlow != null && LorvevelSdkManager.runningFlow.getType() == LorvevelSdkManager.FlowType.GET_EAR_CANAL_COMPENSATION_STATUS) {
            int filterOrdinal = mapToFilterOrdinal(filterIndex);
            earCanalCompensationInfo.setFilter(filterOrdinal);
        } else {
            super.onByteShort(filterIndex, gain);
        }
    }

    @Override
    protected int applyAncFilter(int index, double gain) {
        // index is a UI_ANC_FILTER ordinal; a value outside the enum's range throws
        // ArrayIndexOutOfBoundsException.
        LorvevelAncSettings.UI_ANC_FILTER previewSelectedFilter = LorvevelAncSettings.UI_ANC_FILTER.values()[index];
        int filter = 0;
        // Starts from the stored gains so only the gain of the selected kind is replaced: ANC
        // filters update the ANC gain, while passthrough and hybrid filters update the passthrough
        // gain.
        double gainL = ancSettings.getAncGain();
        double gainR = ancSettings.getPassthruGain();
        switch (previewSelectedFilter) {
            case ANC1:
                gainL = gain;
                filter = 1;
                break;
            case ANC2:
                gainL = gain;
                filter = 2;
                break;
            case ANC3:
                gainL = gain;
                filter = 3;
                break;
            case ANC4:
                gainL = gain;
                filter = 4;
                break;
            case PassThrough1:
                gainR = gain;
                filter = 9;
                break;
            case PassThrough2:
                gainR = gain;
                filter = 10;
                break;
            case PassThrough3:
                gainR = gain;
                filter = 11;
                break;
            case HybridPassThrough1:
                gainR = gain;
                filter = 5;
                break;
            case HybridPassThrough2:
                gainR = gain;
                filter = 6;
                break;
            case HybridPassThrough3:
                gainR = gain;
                filter = 7;
                break;
            // OFF and any other constant leave both gains unchanged and device filter 0.
            default:
                break;
        }
        // Example: PassThrough2 with gain 0.8 keeps the ANC gain, sets the passthrough gain to 0.8
        // and device filter 10, and returns 10. Both the device number and the UI index are
        // stored, so getFilterOrdinal can map back.
        ancSettings.setAncGain(gainL);
        ancSettings.setPassthruGain(gainR);
        ancSettings.setAncPassthruFilter(filter);
        ancSettings.setGain(gain);
        ancSettings.setFilter(index);
        return filter;
    }

    // Maps the device's ANC/passthrough filter number to the UI filter ordinal
    @Override
    protected int getFilterOrdinal() {
        LorvevelAncSettings.UI_ANC_FILTER uiFilter;
        // Inverse of applyAncFilter's mapping, including hybrid numbers 5 to 7; 8, 12 and any
        // other number return 0. Example: stored 6 gives HybridPassThrough2's ordinal.
        switch (ancSettings.getAncPassthruFilter()) {
            case 0:
                uiFilter = LorvevelAncSettings.UI_ANC_FILTER.OFF;
                break;
            case 1:
                uiFilter = LorvevelAncSettings.UI_ANC_FILTER.ANC1;
                break;
            case 2:
                uiFilter = LorvevelAncSettings.UI_ANC_FILTER.ANC2;
                break;
            case 3:
                uiFilter = LorvevelAncSettings.UI_ANC_FILTER.ANC3;
                break;
            case 4:
                uiFilter = LorvevelAncSettings.UI_ANC_FILTER.ANC4;
                break;
            case 5:
                uiFilter = LorvevelAncSettings.UI_ANC_FILTER.HybridPassThrough1;
                break;
            case 6:
                uiFilter = LorvevelAncSettings.UI_ANC_FILTER.HybridPassThrough2;
                break;
            case 7:
                uiFilter = LorvevelAncSettings.UI_ANC_FILTER.HybridPassThrough3;
                break;
            case 9:
                uiFilter = LorvevelAncSettings.UI_ANC_FILTER.PassThrough1;
                break;
            case 10:
                uiFilter = LorvevelAncSettings.UI_ANC_FILTER.PassThrough2;
                break;
            case 11:
                uiFilter = LorvevelAncSettings.UI_ANC_FILTER.PassThrough3;
                break;
            default:
                return 0;
        }
        return uiFilter.ordinal();
    }

    @Override
    public void onListChanged(byte targetRole, boolean status, List<GestureInfo> gestureInfo) {
        logger.d(tag, "function = notifyGetKeyMap");
        // Only a running GET_GESTURE_STATUS flow is answered; in any other case the key map is
        // ignored apart from logging.
        FlowRequest req = LorvevelSdkManager.runningFlow;
        if (req == null) {
            logger.d(tag, "error = mRunningFlow is null");
        } else if (req == null || req.getType() != LorvevelSdkManager.FlowType.GET_GESTURE_STATUS) {
            // Only a running gesture query is answered here
        } else {
            // A reply from the agent counts only when there is no partner; otherwise only the
            // partner's reply counts. A reply from the other role sends nothing, so the flow waits
            // for the reply that counts.
            boolean roleOK
                    = (targetRole == DeviceRole2.AGENT.getId()) ? !partnerExists : (targetRole == DeviceRole2.PARTNER.getId());
            // A counted reply with a false status fails the flow.
            if (roleOK && !status) {
                String message = "GetGestureInfo has wrong status: " + status;
                logger.d(tag, "error = notifyGetGestureInfo: " + message);
                sendFail(LorvevelSdkManager.runningFlow, message);
                return;
            } else {
                // The results are taken from CommandTemplate.savedGestures, not from the
                // gestureInfo argument.
                int gestureId = (int) LorvevelSdkManager.runningFlow.getParams().get("GESTURE");
                List<GestureInfo> returnedGestureInfosList = new ArrayList<>();
                if (gestureId == LorvevelGestureSettings.ALL) {
                    if (roleOK) {
                        logger.d(tag, "state = GetGestureInfo: return all gesture info: "
                                + gestureListToString(CommandTemplate.savedGestures));

                        LorvevelGestureMsg gestureMsg = new LorvevelGestureMsg(toGestureSettings(CommandTemplate.savedGestures));
                        updateResult(LorvevelStatusCode.STATUS_SUCCESS, gestureMsg);
                    }
                } else if (gestureId == LorvevelGestureSettings.RIGHT_ALL || gestureId == LorvevelGestureSettings.LEFT_ALL) {
                    if (roleOK) {
                        // Get target gesture id
                        boolean isOdd = (gestureId != LorvevelGestureSettings.RIGHT_ALL);

                        // Find the odd or even gesture ID
                        for (GestureInfo currentInfo : CommandTemplate.savedGestures) {
                            if ((currentInfo.getId() % 2) == (isOdd ? 1 : 0)) {
                                // Copies only id and action into a new GestureInfo instead of
                                // returning the saved objects.
                                GestureInfo currentGestureInfo = new GestureInfo();
                                currentGestureInfo.setId(currentInfo.getId());
                                currentGestureInfo.setAction(currentInfo.getAction());
                                returnedGestureInfosList.add(currentGestureInfo);
                            }
                        }

                        // An empty selection fails the flow.
                        if (returnedGestureInfosList.size() > 0) {
                            logger.d(tag, "state = GetGestureInfo: total gesture info: "
                                    + gestureListToString(CommandTemplate.savedGestures));
                            logger.d(tag, "state = GetGestureInfo: returned gesture info: "
                                    + gestureListToString(returnedGestureInfosList));
                            LorvevelGestureMsg gestureMsg = new LorvevelGestureMsg(toGestureSettings(returnedGestureInfosList));
                            updateResult(LorvevelStatusCode.STATUS_SUCCESS, gestureMsg);
                        } else {
                            logger.d(tag, "error = notifyGetGestureInfo: " + "It can't get corresponding gesture action id.");
                            sendFail(LorvevelSdkManager.runningFlow, "It can't get corresponding gesture action id.");
                        }
                    } else {
                        return;
                    }
                } else {
                    if (roleOK) {
                        // Get target gesture id
                        boolean hasIt = false;

                        // Find the corresponding gesture ID
                        for (GestureInfo currentInfo : CommandTemplate.savedGestures) {
                            // Only the first saved gesture with the requested id is returned.
                            if (currentInfo.getId() == gestureId) {
                                hasIt = true;

                                GestureInfo currentGestureInfo = new GestureInfo();
                                currentGestureInfo.setId(currentInfo.getId());
                                currentGestureInfo.setAction(currentInfo.getAction());
                                returnedGestureInfosList.add(currentGestureInfo);
                                break;
                            }
                        }

                        if (hasIt) {
                            logger.d(tag, "state = GetGestureInfo: total gesture info: "
                                    + gestureListToString(CommandTemplate.savedGestures));
                            logger.d(tag, "state = GetGestureInfo: returned gesture info: "
                                    + gestureListToString(returnedGestureInfosList));
                            LorvevelGestureMsg gestureMsg = new LorvevelGestureMsg(toGestureSettings(returnedGestureInfosList));
                            updateResult(LorvevelStatusCode.STATUS_SUCCESS, gestureMsg);
                        } else {
                            logger.d(tag, "error = notifyGetGestureInfo: " + "It can't get corresponding gesture action id.");
                            sendFail(LorvevelSdkManager.runningFlow, "It can't get corresponding gesture action id.");
                        }
                    } else {
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void doSetGestureStatus(FlowRequest req) {
        logger.d(tag, "function = doSetGestureStatus-begin");

        // The list comes from the params map under a literal key through an unchecked cast; each
        // entry is converted to GestureInfo by toGestureInfos.
        List<LorvevelGestureSettings> gestureSettings = (List<LorvevelGestureSettings>) req.getParams().get("GESTURELIST");
        logger.d(tag, "state = From API: gesture info: " + gestureListToString(toGestureInfos(gestureSettings)));
        logger.d(tag, "state = Got Before: gesture info: " + gestureListToString(CommandTemplate.savedGestures));

        // The pending list starts as the requested gestures and is then extended with saved ones.
        CommandTemplate.pendingGestures = toGestureInfos(gestureSettings);

        // Without a partner, a list rejected by isGestureListValid cancels the request before
        // anything is written to the device.
        if ((!partnerExists) && (!isGestureListValid(CommandTemplate.pendingGestures))) {
            String errorMessage = "SetGestureInfo to partner; but partner does not exist.";
            logger.d(tag, "error = SetGestureStatus: " + errorMessage);
            sendCancel(req, errorMessage);
            return;
        } else {
            // Keep the current settings of gestures the request does not change
            for (int i = 0; i < CommandTemplate.savedGestures.size(); i++) {
                boolean hasThisIndex = false;

                for (int j = 0; j < gestureSettings.size(); j++) {
                    // Matching is by id only. Saved gestures with no matching id are appended
                    // after the requested ones, in saved order. Example: saved ids 1 to 4 and a
                    // request for id 2 give pending ids 2, 1, 3, 4, with id 2 holding the new
                    // action.
                    if ((gestureSettings.get(j).getGestureId() == CommandTemplate.savedGestures.get(i).getId())) {
                        hasThisIndex = true;
                        break;
                    }
                }

                if (!hasThisIndex) {
                    CommandTemplate.pendingGestures.add(CommandTemplate.savedGestures.get(i));
                }
            }

            logger.d(tag, "state = To set after Combined: gesture info: " + gestureListToString(CommandTemplate.pendingGestures));

            // Set flow
            logger.d(tag, "state = mIsPartnerExisting: " + partnerExists);
            // Writes the combined pending list through the inherited mmiManager, passing whether a
            // partner exists.
            this.mmiManager.queueSetKeyMap(true, partnerExists);
        }
        logger.d(tag, "function = doSetGestureStatus-end");
    }

    @Override
    public void doSetTouchStatus(FlowRequest req) {
        logger.d(tag, "function = doSetTouchStatus-begin");
        int status = (int) req.getParams().get(touchStatusKey);
        // Values other than 0 or 1 are cancelled.
        if (status == 0) {
            touchPassthroughController.queueFlagStageAlt(false);
        } else if (status == 1) {
            touchPassthroughController.queueFlagStageAlt(true);
        } else {
            sendCancel(req, "Invalid status: " + status);
        }
        logger.d(tag, "function = doSetTouchStatus-end");
    }

    @Override
    protected void readAncNv() {
        logger.d(tag, "function = readAncNV");
        // Reading ANC NV goes through the touch/passthrough controller, while saving goes through
        // the inherited mmiManager.
        touchPassthroughController.queueReadAncNv();
    }

    @Override
    protected void saveAncSettingToNv() {
        logger.d(tag, "function = saveAncSettingToNv");
        // Sends the 12-byte record from buildAncData along with the partner flag and a fixed
        // numeric argument.
        byte[] data = buildAncData();
        mmiManager.queueCustomCommandStages(data, partnerExists, 57824);
    }

    @Override
    protected byte[] buildAncData() {
        // Layout: byte 0 is 1 when a filter is set, byte 1 is the device filter number, bytes 2
        // and 3 stay zero, bytes 4-5 and 6-7 hold the ANC and passthrough gains times 100, and
        // bytes 8 to 11 hold the mode, each split by HexUtil helpers.
        byte[] ancData = new byte[12];
        int filter = ancSettings.getAncPassthruFilter();
        double ancGain = ancSettings.getAncGain();
        double passthruGain = ancSettings.getPassthruGain();
        int mode = ancSettings.getAncMode();
        if (filter != 0) {
            ancData[0] = 0x1;
        } else {
            ancData[0] = 0x0;
        }
        // The cast keeps only the low 8 bits of the filter number, so 10 becomes 0x0A and values
        // above 255 wrap.
        ancData[1] = (byte) filter;
        // Example: gain 1.25 becomes short 125. The double-to-short cast truncates toward zero, so
        // 0.999 gives 99, and a product above 32767 wraps after its conversion through int.
        byte[] ancValue = HexUtil.shortToBytesLE((short) (ancGain * 100.0));
        ancData[4] = ancValue[0];
        ancData[5] = ancValue[1];
        byte[] ptValue = HexUtil.shortToBytesLE((short) (passthruGain * 100.0));
        ancData[6] = ptValue[0];
        ancData[7] = ptValue[1];
        byte[] modeValue = HexUtil.intToBytesLE(mode);
        ancData[8] = modeValue[0];
        ancData[9] = modeValue[1];
        ancData[10] = modeValue[2];
        ancData[11] = modeValue[3];
        return ancData;
    }

    public AncManager getAncUserTriggerController() {
        // Used by stopAncUserTrigger and doStartAncUserTrigger to reach this controller.
        return ancUserTriggerController;
    }
}
