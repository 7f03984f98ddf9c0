package app.listener2;

import java.util.List;

import app.gesture.GestureInfo;
import app.role.DeviceRole2;

/**
 * MmiListener receives device-related events and status updates
 * dispatched by {@link MmiListenerManager}.
 */
public interface MmiListener {
    /**
     * A device status notification: the module id and its status value.
     */
    void onDeviceStatusUpdated(int done, int total);

    void OnRespSuccess(String cmdName);

    void onResponseTimeout();

    /**
     * Carries the identifier passed to notifyStopped.
     */
    void onStopped(String crId);

    void onRawData(byte[] data);

    void onDataChanged(int addr, Object code);

    /**
     * MmiListenerManager passes true when the raw status byte is 0.
     */
    void onReloadNv(byte deviceId, boolean isConnected);

    void onGameModeStateChanged(boolean isConnected);

    void onEnabledChanged(boolean newState);

    void onFlagUpdated(boolean status);

    void OnTaskResult(byte type, boolean result, byte reason);

    void OnDeviceNameUpdated(byte deviceRoleId, String nickName, String deviceName);

    void onNameChanged(byte roleId, String nickName);

    void onDeviceStatus(byte status);

    void onShareModeState(byte state);
    void onPairingModeState(byte state);
    void onStateChanged(byte status);

    void onInfoUpdated(byte deviceRole, boolean result, boolean isExisting, String message);

    void OnSealing(byte code, byte eventId, byte[] data, DeviceRole2 fromDeviceRole2);

    void OnBattery(byte status, byte issueType);

    void onListUpdated(byte type, boolean result, List<GestureInfo> list);

    void onDataReceived(byte[] data);

    void onStateReported(byte code);

    void onValueChanged(byte type, short value);

    void onLengthChanged(short msgLen);
    void onSystemEvent(byte code);

    void onTimeoutUpdated(short timeout);
    /**
     * MmiListenerManager passes true for enabled when the raw byte is 0.
     */
    void onStatusFlag(byte spp, boolean enabled);

    void onGameModeState(byte status);

    /**
     * MmiListenerManager passes true for enabled when the raw status byte is 0.
     */
    void OnModeEnabled(byte type, boolean enabled);

    void onSetShareModeStatus(byte status);

    /**
     * Receives the two status bytes followed by the two raw byte arrays, passed through unchanged.
     */
    void onLinkDeviceStatus(byte reason, byte linkStatus, byte[] linkEdr, byte[] linkBle);

    void onLinkHistory(int count, List<byte[]> infoList);
}
