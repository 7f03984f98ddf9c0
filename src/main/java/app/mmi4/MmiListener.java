/*
 * Callback contract for device events: status and setting changes, command success, progress, raw
 * data, response timeouts and stops. MmiListenerMgr calls each method on every listener it holds.
 */
package app.mmi4;

public interface MmiListener {
    void onPartnerStatusChanged(short status);

    void onStatusChanged(byte status);

    void onAdvancedPassthroughChanged(byte status);

    void onTouchChanged(byte status);

    void onAutoPowerOffSet(byte status);

    void onAutoPowerOffStatus(byte status, int data);

    void OnRespSuccess(String cmdName);

    void onProgress(int moduleId, int status);

    void onIrOnOff(byte status);

    void onData(byte[] data);

    void onShareModeChanged(byte status);

    void onShareModeStateChanged(byte status);

    void onResponseTimeout();

    void onStopped(String cmdName);
}
