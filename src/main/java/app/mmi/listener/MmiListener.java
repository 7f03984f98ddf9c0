/*
 * Callbacks that MmiListenerMgr fans out to registered listeners: stage success, timeout and stop,
 * device-pushed share-mode state, device info, gesture lists, two success flags and module
 * progress.
 */
package app.mmi.listener;

import app.gesture.GestureInfo;

import java.util.List;

public interface MmiListener {
    // 系统响应
    void OnRespSuccess(String stageName);

    void onResponseTimeout();

    void onStopped(String fromStage); // fail and doRetry() false 触发

    // 设备主动通知
    void onShareModeStateChanged(byte state);

    // 设备信息查询
    void onRequestInfo(byte roleId, String name, String value);

    void onListChanged(byte role, boolean isList, List<GestureInfo> gestures);

    void onFlagEvent(byte role, boolean isSuccess);

    void onByteFlag(byte role, boolean isSuccess);

    void onProgress(int moduleId, int status);
}
