package app.mmi.listener;

import app.gesture.GestureInfo;

import java.util.List;

/**
 * Callbacks from the MMI manager; every registered listener receives every event.
 */
public interface MmiListener {
    // 系统响应
    void OnRespSuccess(String stageName);

    void onResponseTimeout();

    void onStopped(String fromStage); // fail and doRetry() false 触发

    // 设备主动通知
    void onShareModeStateChanged(byte state);

    // 设备信息查询
    void onRequestInfo(byte roleId, String name, String value);

    void onListChanged(byte proto, boolean isList, List<GestureInfo> list);

    void onFlagEvent(byte type, boolean isSuccess);

    void onByteFlag(byte type, boolean isSuccess);

    void onProgress(int type, int value);
}
