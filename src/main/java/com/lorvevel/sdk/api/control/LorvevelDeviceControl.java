package com.lorvevel.sdk.api.control;

import com.lorvevel.sdk.api.message.LorvevelAncSettings;
import com.lorvevel.sdk.api.message.LorvevelAncUserTriggerSettings;
import com.lorvevel.sdk.api.message.LorvevelCmdSettings;
import com.lorvevel.sdk.api.message.LorvevelEarCanalCompensationInfo;
import com.lorvevel.sdk.api.message.LorvevelGestureSettings;
import com.lorvevel.sdk.api.message.LorvevelSidetoneInfo;

import mmi.HostEventHandler;

import java.util.List;

/**
 * Device Control extended by {@link LorvevelBaseControl} to control the connected device.
 */
public interface LorvevelDeviceControl extends LorvevelBaseControl {

    /**
     * get Lorvevel MMI manager
     *
     * @return HostEventHandler
     */
    public HostEventHandler getLorvevelMmiMgr();

    /*Device Control APIs*/

    /**
     * set connected device name.
     *
     * @param name      device name to Set.
     * @param listener  {@link LorvevelDeviceListener} to get callback info.
     */
    public void setDeviceName(String name, LorvevelDeviceListener listener);

    /**
     * Set link between buds
     *
     * @param address  Link device's address.
     * @param command  link command
     * @param listener {@link LorvevelDeviceListener} to get callback info.
     */
    public void setDeviceLink(byte[] address, int command, LorvevelDeviceListener listener);

    /**
     * get Battery info from connected device.
     *
     * @param listener The {@link LorvevelDeviceListener} to get callback info.
     */
    public void getBatteryInfo(LorvevelDeviceListener listener);

    /**
     * get Device info from connected device.
     *
     * @param listener The {@link LorvevelDeviceListener} to get callback info.
     */
    public void getDeviceInfo(LorvevelDeviceListener listener);

    /**
     * Get current ANC settings of connected device.
     *
     * @param listener The {@link LorvevelDeviceListener} to get callback info.
     */
    public void getAncSetting(LorvevelDeviceListener listener);

    /**
     * Set ANC settings of connected device.
     *
     * @param anc          {@link LorvevelAncSettings} containing ancMode, gain, filter and ancPassthruFilter.
     *                     Refer to {@link LorvevelAncSettings.UI_ANC_FILTER} for the filter values.
     * @param saveOrNot    To save(or not) current setting on headset memory
     * @param taskListener The {@link LorvevelDeviceListener} to get callback info.
     */
    public void setAncSetting(LorvevelAncSettings anc, boolean saveOrNot, LorvevelDeviceListener taskListener);

    /**
     * Set smart switch status.
     *
     * @param type     Switch Type
     * @param listener The {@link LorvevelDeviceListener} to get callback info.
     */
    public void setSmartSwitchStatus(int type, LorvevelDeviceListener listener);

    /**
     * get smart switch status.
     *
     * @param listener The {@link LorvevelDeviceListener} to get callback info.
     */
    public void getSmartSwitchStatus(LorvevelDeviceListener listener);

    /**
     * get auto power off status.
     *
     * @param listener The {@link LorvevelDeviceListener} to get callback info.
     */
    public void getAutoPowerOffStatus(LorvevelDeviceListener listener);

    /**
     * set auto power off status.
     *
     * @param listener  The {@link LorvevelDeviceListener} to get callback info.
     */
    public void setAutoPowerOffStatus(int handlerId, LorvevelDeviceListener listener);

    /**
     * get Find My Buds status.
     *
     * @param listener The {@link LorvevelDeviceListener} to get callback info.
     */
    public void getFindMyBuds(LorvevelDeviceListener listener);

    /**
     * Set Find My Buds status.
     *
     * @param type     Find My Buds status
     * @param seatType Seat type
     * @param listener The {@link LorvevelDeviceListener} to get callback info.
     */
    public void setFindMyBuds(int type, int seatType, LorvevelDeviceListener listener);

    /**
     * get gesture status.
     *
     * @param type     the Set need to get status.
     * @param listener The {@link LorvevelDeviceListener} to get callback info.
     */
    public void getGestureStatus(int type, LorvevelDeviceListener listener);

    /**
     * set gesture status.
     *
     * @param gestureInfo the gesture info to Set.{@link LorvevelGestureSettings}
     * @param listener    The {@link LorvevelDeviceListener} to get callback info.
     */
    public void setGestureStatus(List<LorvevelGestureSettings> gestureInfo, LorvevelDeviceListener listener);

    /**
     * reset gesture status.
     *
     * @param type     the gesture Set to reset
     * @param listener The {@link LorvevelDeviceListener} to get callback info.
     */
    public void resetGestureStatus(int type, LorvevelDeviceListener listener);

    /**
     * get touch status
     *
     * @param listener The {@link LorvevelDeviceListener} to get callback info.
     */
    public void getTouchStatus(LorvevelDeviceListener listener);

    /**
     * set touch status
     *
     * @param type     touch Set
     * @param listener The {@link LorvevelDeviceListener} to get callback info.
     */
    public void setTouchStatus(int type, LorvevelDeviceListener listener);

    /**
     * get advanced pass-through status,
     *
     * @param listener The {@link LorvevelDeviceListener} to get callback info.
     */
    public void getAdvancedPassthroughStatus(LorvevelDeviceListener listener);

    /**
     * set advanced pass-through status
     *
     * @param advancedPassThroughType advance pass through type
     * @param listener                The {@link LorvevelDeviceListener} to get callback info.
     */
    public void setAdvancedPassthroughStatus(int advancedPassThroughType, LorvevelDeviceListener listener);

    /**
     * get shared mode status
     *
     * @param listener The {@link LorvevelDeviceListener} to get callback info.
     */
    public void getShareModeState(LorvevelDeviceListener listener);

    /**
     * Set share mode status
     *
     * @param type     share mode type
     * @param listener The {@link LorvevelDeviceListener} to get callback info.
     */
    public void setShareMode(byte type, LorvevelDeviceListener listener);

    /**
     * get side tone status
     *
     * @param listener The {@link LorvevelDeviceListener} to get callback info.
     */
    public void getSidetoneState(LorvevelDeviceListener listener);

    /**
     * Set side tone status
     *
     * @param sidetoneGainSettings sidetone info {@link LorvevelSidetoneInfo}
     * @param listener             The {@link LorvevelDeviceListener} to get callback info.
     */
    public void setSidetoneState(LorvevelSidetoneInfo sidetoneGainSettings, LorvevelDeviceListener listener);

    /**
     * get Link History from connected device.
     *
     * @param listener The {@link LorvevelDeviceListener} to get callback info.
     */
    public void getLinkHistory(LorvevelDeviceListener listener);

    /**
     * get tws connect state
     */
    public void getTwsConnectStatus(LorvevelDeviceListener listener);

    /**
     * get multi-ai status
     */
    public void getMultiAIStatus(LorvevelDeviceListener listener);

    /**
     * Set multi-ai status
     */
    public void setMultiAIStatus(int type, LorvevelDeviceListener listener);

    /**
     * Get EnvironmentDetection level
     */
    public void getEnvironmentDetectionStatus(LorvevelDeviceListener listener);

    /**
     * Set EnvironmentDetection level
     */
    public void setEnvironmentDetectionStatus(int level, LorvevelDeviceListener listener);

    /**
     * get EnvironmentDetection info
     */
    public void getEnvironmentDetectionInfo(LorvevelDeviceListener listener);

    /**
     * set auto play/pause status to headset
     */
    public void setAutoPlayPauseStatus(boolean enable, LorvevelDeviceListener listener);

    /**
     * get auto play/pause status from headset
     */
    public void getAutoPlayPauseStatus(LorvevelDeviceListener listener);

    /**
     * set pairing mode status
     */
    public void setPairingModeState(int timeOut, LorvevelDeviceListener listener);

    /**
     * get pairing mode status
     */
    public void getPairingModeState(LorvevelDeviceListener listener);

    /**
     * get ear canal compensation status
     */
    public void getEarCanalCompensationStatus(LorvevelDeviceListener listener);

    /**
     * Set ear canal compensation status
     *
     * @param earCanalCompensationInfo ear canal compensation info {@link LorvevelEarCanalCompensationInfo}
     * @param listener                 The {@link LorvevelDeviceListener} to get callback info.
     */
    public void setEarCanalCompensationStatus(LorvevelEarCanalCompensationInfo earCanalCompensationInfo, LorvevelDeviceListener listener);

    /**
     * send custom command
     *
     * @param data     {@link LorvevelCmdSettings} sending data.
     */
    public void sendCustomCommand(LorvevelCmdSettings data, LorvevelDeviceListener listener);

    /**
     * start ANC run time user trigger
     */
    public void startAncUserTrigger(LorvevelAncUserTriggerSettings UserTrigger, LorvevelDeviceListener listener);

    /**
     * stop ANC run time user trigger
     */
    public void stopAncUserTrigger(LorvevelDeviceListener listener);

    /**
     * update ANC user trigger coef
     */
    public void updateAncUserTriggerCoef(LorvevelAncUserTriggerSettings UserTrigger, LorvevelDeviceListener listener);

    /**
     * restore ANC user trigger coef
     */
    public void restoreAncUserTriggerCoef(LorvevelDeviceListener listener);

    /**
     * Get Running OTA Info
     *
     * @param listener The {@link LorvevelDeviceListener} to get callback info.
     */
    public void getRunningOTAInfo(LorvevelDeviceListener listener);

    /**
     * Get Sealing status, tell App if buds are in good sealing or not.
     */
    public void getSealingStatus(LorvevelDeviceListener listener);

    /**
     * Get Sealing status with music playing.
     */
    public void getSealingStatusWithMusic(String path, LorvevelDeviceListener listener);

}
