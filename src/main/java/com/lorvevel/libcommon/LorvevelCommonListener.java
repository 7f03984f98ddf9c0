package com.lorvevel.libcommon;

/**
 * Callbacks fanned out by LorvevelCommonListenerMgr to every registered listener, with the same
 * arguments for each.
 */
public interface LorvevelCommonListener {

    void OnRespSuccess(String stageName);

    void onNotifyAvailableDstId(byte cmdByte, byte srcDstId);

    void onNotifyReadChipName(boolean status, String chipName);

    void onNotifyReadDeviceType(byte deviceType, byte subType);

    void onNotifyReadNvdmVersion(boolean isSuccess, byte version);

    void onResponseTimeout();

    void onStopped(String reason);
}
