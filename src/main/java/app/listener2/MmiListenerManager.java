package app.listener2;

import com.lorvevel.liblogger.LorvevelLogger;

import app.fota.util.HexUtil;

import app.gesture.GestureInfo;
import app.role.DeviceRole2;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * MmiListenerManager is a listener manager for the MmiListener interface.
 * <p>
 * It keeps a thread-safe map of listeners and notifies them of various device events.
 * A single shared instance is used. Listeners are added and removed by a string key.
 * </p>
 */
public class MmiListenerManager {
    /**
     * A concurrent map, so the notify loops can walk it without locking while listeners are added
     * or removed. Iteration is weakly consistent: a listener added or removed during a
     * notification may or may not be called.
     */
    private ConcurrentHashMap<String, MmiListener> listeners = new ConcurrentHashMap<>();
    LorvevelLogger logger = LorvevelLogger.getInstance();

    /**
     * Created lazily. Every call takes the static lock, so only one instance is ever built.
     */
    private static MmiListenerManager instance;
    private static Object lock = new Object();

    /**
     * Returns the singleton instance of MmiListenerManager.
     * Initializes a new instance if it doesn't exist.
     *
     * @return The singleton instance of MmiListenerManager
     */
    public static MmiListenerManager getInstance() {
        // The check and the creation run under the same lock, so two threads cannot each build
        // their own instance.
        synchronized (lock) {
            if (instance == null) {
                instance = new MmiListenerManager();
            }
            return instance;
        }
    }

    /**
     * Private constructor to enforce singleton pattern.
     */
    private MmiListenerManager() {
    }

    /**
     * Notifies all listeners about changed data.
     *
     * @param addr Address
     * @param data Data
     */
    public void notifyDataChanged(int addr, Object data) {
        // Listeners are called on the caller's thread in map order. An exception from one listener
        // ends the loop, and the remaining listeners are not called.
        for (MmiListener listener: listeners.values()) {
            if (listener != null) {
                listener.onDataChanged(addr, data);
            }
        }
    }

    /**
     * Notifies all listeners about progress.
     *
     * @param done  Units completed
     * @param total Total units
     */
    public void notifyProgress(int done, int total) {
        for (MmiListener listener: listeners.values()) {
            if (listener != null) {
                listener.onDeviceStatusUpdated(done, total);
            }
        }
    }

    /**
     * Notifies all listeners about a response timeout.
     *
     */
    public void notifyResponseTimeout() {
        for (MmiListener listener: listeners.values()) {
            if (listener != null) {
                listener.onResponseTimeout();
            }
        }
    }

    /**
     * Notifies all listeners about stopped.
     *
     */
    public void notifyStopped(String crId) {
        for (MmiListener listener: listeners.values()) {
            if (listener != null) {
                listener.onStopped(crId);
            }
        }
    }

    /**
     * Removes a listener from the manager.
     *
     * @param serId The unique identifier of the listener to remove
     */
    public void removeListener(String serId) {
        // Locks on the instance, not on the static lock used by getInstance.
        synchronized (this) {
            // A null key is ignored. ConcurrentHashMap would throw on remove(null).
            if (serId == null) {
                return;
            }
            listeners.remove(serId);
        }
    }

    /**
     * Adds a listener to the manager with the specified unique identifier.
     *
     * @param crId     The unique identifier for the listener
     * @param listener The MmiListener to add
     */
    public void addListener(String crId, MmiListener listener) {
        synchronized (this) {
            if (crId == null || listener == null)
                return;
            // A key that is already present keeps its first listener. The new one is silently
            // dropped, so remove the old one first to replace it.
            if (listeners.containsKey(crId))
                return;
            listeners.put(crId, listener);
        }
    }

    /**
     * Notifies all listeners about raw data.
     *
     */
    public void notifyRawData(byte[] resp) {
        for (MmiListener listener: listeners.values()) {
            if (listener != null) {
                listener.onRawData(resp);
            }
        }
    }

    /**
     * Notifies all listeners about a changed value.
     *
     */
    public void notifyValueChanged(byte id, short duration) {
        for (MmiListener listener: listeners.values()) {
            if (listener != null) {
                listener.onValueChanged(id, duration);
            }
        }
    }

    /**
     * Notifies all listeners about switch changed.
     *
     */
    public void notifySwitchChanged(boolean enabled) {
        for (MmiListener listener: listeners.values()) {
            if (listener != null) {
                listener.onGameModeStateChanged(enabled);
            }
        }
    }

    /**
     * Notifies all listeners about device connection event.
     *
     */
    public void notifyConnectionChanged(byte deviceId, byte status) {
        for (MmiListener listener: listeners.values()) {
            if (listener != null) {
                // The raw status byte becomes a boolean: 0 means connected, any other value means
                // not connected.
                listener.onReloadNv(deviceId, status == 0);
            }
        }
    }

    /**
     * Notifies all listeners about a changed length.
     *
     */
    public void notifyValueChanged(short time) {
        for (MmiListener listener: listeners.values()) {
            if (listener != null) {
                listener.onLengthChanged(time);
            }
        }
    }

    /**
     * Notifies all listeners about flag updated.
     *
     */
    public void notifyFlagUpdated(boolean additional) {
        for (MmiListener listener: listeners.values()) {
            if (listener != null) {
                listener.onFlagUpdated(additional);
            }
        }
    }

    /**
     * Notifies all listeners about OnRespSuccess event.
     *
     */
    public void notifyRespSuccess(String actionId) {
        for (MmiListener listener: listeners.values()) {
            if (listener != null) {
                listener.OnRespSuccess(actionId);
            }
        }
    }

    /**
     * Notifies all listeners about system event.
     *
     */
    public void notifyEvent(byte id) {
        for (MmiListener listener: listeners.values()) {
            if (listener != null) {
                listener.onSystemEvent(id);
            }
        }
    }

    /**
     * Notifies all listeners about a state change.
     *
     */
    public void notifyStateChanged(byte actionId) {
        for (MmiListener listener: listeners.values()) {
            if (listener != null) {
                listener.onStateChanged(actionId);
            }
        }
    }

	/**
     * Notifies all listeners about a code change.
     *
     */
    public void notifyCodeChanged(byte code) {
        for (MmiListener listener: listeners.values()) {
            if (listener != null) {
                listener.onStateReported(code);
            }
        }
    }

    /**
     * Notifies all listeners about enabled modify.
     *
     */
    public void notifyEnabledChanged(boolean activeMode) {
        for (MmiListener listener: listeners.values()) {
            if (listener != null) {
                listener.onEnabledChanged(activeMode);
            }
        }
    }

    /**
     * Notifies all listeners about message received.
     *
     */
    public void notifyDataReceived(byte[] data) {
        for (MmiListener listener: listeners.values()) {
            if (listener != null) {
                listener.onDataReceived(data);
            }
        }
    }

    /**
     * Notifies all listeners about status updated.
     *
     */
    public void notifyStatusFlag(byte id, byte duration) {
        for (MmiListener listener: this.listeners.values()) {
            if (listener != null) {
                // Status 0 maps to true. Every other value maps to false.
                listener.onStatusFlag(id, duration == 0);
            }
        }
    }

    /**
     * Notifies all listeners about an enabled mode.
     *
     */
    public void notifyModeEnabled(byte type, byte status) {
        for (MmiListener listener: this.listeners.values()) {
            if (listener != null) {
                // Status 0 maps to enabled. Every other value maps to disabled.
                listener.OnModeEnabled(type, status == 0);
            }
        }
    }

    /**
     * Notifies all listeners about pair status.
     *
     */
    public void notifyPairStatus(byte gesture, byte action) {
        for (MmiListener listener: this.listeners.values()) {
            if (listener != null) {
                listener.OnBattery(gesture, action);
            }
        }
    }

    /**
     * Notifies all listeners about OnTimeoutUpdated event.
     *
     */
    public void notifyTimeoutUpdated(short timeoutSec) {
        for (MmiListener listener: this.listeners.values()) {
            if (listener != null) {
                listener.onTimeoutUpdated(timeoutSec);
            }
        }
    }

    /**
     * Notifies all listeners about OnSetShareModeStatus event.
     *
     */
    public void notifySetShareModeStatus(byte eventId) {
        // Logs the status as a hex byte before dispatching it.
        logger.d("LorvevelMmiListenerMgr", "notifySetShareModeStatus: status= " + HexUtil.toHexByte(eventId));
        for (MmiListener listener: this.listeners.values()) {
            if (listener != null) {
                listener.onSetShareModeStatus(eventId);
            }
        }
    }

    /**
     * Notifies all listeners about OnPairingModeState event.
     *
     */
    public void notifyPairingModeState(byte pairStatus) {
        logger.d("LorvevelMmiListenerMgr", "notifyPairingModeState: state= " + HexUtil.toHexByte(pairStatus));
        for (MmiListener listener: this.listeners.values()) {
            if (listener != null) {
                listener.onPairingModeState(pairStatus);
            }
        }
    }

    /**
     * Notifies all listeners about OnShareModeState event.
     *
     */
    public void notifyShareModeState(byte enabled) {
        logger.d("LorvevelMmiListenerMgr", "notifyShareModeState: state= " + HexUtil.toHexByte(enabled));
        for (MmiListener listener: this.listeners.values()) {
            if (listener != null) {
                listener.onShareModeState(enabled);
            }
        }
    }

    /**
     * Notifies all listeners about a mode change.
     *
     */
    public void notifyModeChanged(byte newMode) {
        for (MmiListener listener: this.listeners.values()) {
            if (listener != null) {
                listener.onGameModeState(newMode);
            }
        }
    }

    /**
     * Notifies all listeners about device OnLinkHistory event.
     *
     */
    public void notifyLinkHistory(int param, List<byte[]> deviceInfoList) {
        // Only the count is logged, not the entries in the list.
        logger.d("LorvevelMmiListenerMgr", "notifyLinkHistory: count= " + param);
        for (MmiListener listener: listeners.values()) {
            if (listener != null) {
                listener.onLinkHistory(param, deviceInfoList);
            }
        }
    }

    /**
     * Notifies all listeners about nickname modify.
     *
     */
    public void notifyNameChanged(DeviceRole2 deviceRole, String nickname) {
        for (MmiListener listener: listeners.values()) {
            if (listener != null) {
                // deviceRole must be non-null, because only its id is sent to listeners.
                listener.onNameChanged(deviceRole.getId(), nickname);
            }
        }
    }

    /**
     * Notifies all listeners about device info.
     *
     */
    public void notifyInfoUpdated(byte deviceId, boolean autoReconnect, boolean case2Device, String autoFlag) {
        for (MmiListener listener: this.listeners.values()) {
            if (listener != null) {
                listener.onInfoUpdated(deviceId, autoReconnect, case2Device, autoFlag);
            }
        }
    }

    /**
     * Notifies all listeners about device status.
     *
     */
    public void notifyDeviceStatus(byte extraInfo) {
        for (MmiListener listener: this.listeners.values()) {
            if (listener != null) {
                listener.onDeviceStatus(extraInfo);
            }
        }
    }

    /**
     * Notifies all listeners about a device name update.
     *
     */
    public void notifyDeviceNameUpdated(DeviceRole2 deviceRole, String nickname, String deviceName) {
        for (MmiListener listener: listeners.values()) {
            if (listener != null) {
                // deviceRole must be non-null, because only its id is sent to listeners.
                listener.OnDeviceNameUpdated(deviceRole.getId(), nickname, deviceName);
            }
        }
    }

    /**
     * Notifies all listeners about a task result.
     *
     */
    public void notifyTaskResult(byte type, boolean success, byte processId) {
        for (MmiListener listener: this.listeners.values()) {
            if (listener != null) {
                listener.OnTaskResult(type, success, processId);
            }
        }
    }

    /**
     * Notifies all listeners about device event.
     *
     */
    public void notifyDeviceEvent(byte deviceId, byte eventId, byte[] mac, DeviceRole2 deviceRole2) {
        for (MmiListener listener: this.listeners.values()) {
            if (listener != null) {
                listener.OnSealing(deviceId, eventId, mac, deviceRole2);
            }
        }
    }

    /**
     * Notifies all listeners about a list update.
     *
     */
    public void notifyListUpdated(byte stringId, boolean addSimpleAction, List<GestureInfo> actionInfoList) {
        for (MmiListener listener: this.listeners.values()) {
            if (listener != null) {
                listener.onListUpdated(stringId, addSimpleAction, actionInfoList);
            }
        }
    }

    /**
     * Notifies all listeners about link device status.
     *
     */
    public void notifyLinkDeviceStatus(byte disconnectReason, byte rundomNum, byte[] t2Msg, byte[] mac) {
        // Logs the two status bytes as hex. The byte arrays are passed on without being logged.
        logger.d("LorvevelMmiListenerMgr", "notifyLinkDeviceStatus: oldStatus= " + HexUtil.toHexByte(disconnectReason) + ", newStatus= " + HexUtil.toHexByte(rundomNum));
        for (MmiListener listener: this.listeners.values()) {
            if (listener != null) {
                listener.onLinkDeviceStatus(disconnectReason, rundomNum, t2Msg, mac);
            }
        }
    }
}
