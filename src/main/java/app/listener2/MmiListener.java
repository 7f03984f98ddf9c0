/*
 * Callbacks that MmiListenerManager fans out to every registered listener. Each of its notify
 * methods loops over the listeners and calls one method here with its arguments, in some cases
 * after turning a raw status byte into a boolean.
 */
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
    void onDeviceStatusUpdated(int moduleId, int status);

    void OnRespSuccess(String cmdName);

    void onResponseTimeout();

    void onStopped(String stageName);

    void onRawData(byte[] data);

    void onDataChanged(int moduleId, Object data);

    /**
     * isConnected is true only when the status byte given to notifyConnectionChanged is zero.
     */
    void onReloadNv(byte deviceId, boolean isConnected);

    /**
     * Called by notifySwitchChanged, which passes its enabled flag straight through.
     */
    void onGameModeStateChanged(boolean isConnected);

    void onEnabledChanged(boolean hasPartner);

    void onFlagUpdated(boolean agentRight);

    void OnTaskResult(byte role, boolean result, byte vaIndex);

    /**
     * deviceRoleId is the id that notifyDeviceNameUpdated reads from a DeviceRole2.
     */
    void OnDeviceNameUpdated(byte deviceRoleId, String hwVersion, String swVersion);

    void onNameChanged(byte roleId, String fwVersion);

    void onDeviceStatus(byte status);

    void onShareModeState(byte state);
    void onPairingModeState(byte state);
    void onStateChanged(byte status);

    void onInfoUpdated(byte deviceRole, boolean result, boolean isDefault, String deviceName);

    void OnSealing(byte code, byte eventId, byte[] data, DeviceRole2 fromDeviceRole2);

    /**
     * Called by notifyPairStatus, which passes its battery byte.
     */
    void OnBattery(byte role, byte battery);

    void onListUpdated(byte role, boolean result, List<GestureInfo> list);

    void onDataReceived(byte[] data);

    void onStateReported(byte code);

    void onValueChanged(byte filter, short gain);

    /**
     * Called by the notifyValueChanged overload that takes only a short.
     */
    void onLengthChanged(short gain);
    void onSystemEvent(byte code);

    void onTimeoutUpdated(short gain);
    /**
     * enabled is true only when the status byte given to notifyStatusFlag is zero.
     */
    void onStatusFlag(byte role, boolean enabled);

    void onGameModeState(byte status);

    /**
     * enabled is true only when the status byte given to notifyModeEnabled is zero.
     */
    void OnModeEnabled(byte type, boolean enabled);

    void onSetShareModeStatus(byte status);

    void onLinkDeviceStatus(byte oldStatus, byte newStatus, byte[] address, byte[] name);

    void onLinkHistory(int count, List<byte[]> infoList);
}
