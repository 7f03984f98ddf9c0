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
     * @param moduleId Module id
     * @param data Data
     */
    public void notifyDataChanged(int moduleId, Object data) {
        // Listeners are called on the caller's thread in map order. An exception from one listener
        // ends the loop, and the remaining listeners are not called.
        for (MmiListener listener: listeners.values()) {
            if (listener != null) {
                listener.onDataChanged(moduleId, data);
            }
        }
    }

    /**
     * Notifies all listeners about progress.
     *
     * @param moduleId Module id
     * @param status   Status value
     */
    public void notifyProgress(int moduleId, int status) {
        for (MmiListener listener: listeners.values()) {
            if (listener != null) {
                listener.onDeviceStatusUpdated(moduleId, status);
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
    public void notifyStopped(String stageName) {
        for (MmiListener listener: listeners.values()) {
            if (listener != null) {
                listener.onStopped(stageName);
            }
        }
    }

    /**
     * Removes a listener from the manager.
     *
     * @param tag The unique identifier of the listener to remove
     */
    public void removeListener(String tag) {
        // Locks on the instance, not on the static lock used by getInstance.
        synchronized (this) {
            // A null key is ignored. ConcurrentHashMap would throw on remove(null).
            if (tag == null) {
                return;
            }
            listeners.remove(tag);
        }
    }

    /**
     * Adds a listener to the manager with the specified unique identifier.
     *
     * @param tag     The unique identifier for the listener
     * @param listener The MmiListener to add
     */
    public void addListener(String tag, MmiListener listener) {
        synchronized (this) {
            if (tag == null || listener == null)
                return;
            // A key that is already present keeps its first listener. The new one is silently
            // dropped, so remove the old one first to replace it.
            if (listeners.containsKey(tag))
                return;
            listeners.put(tag, listener);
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
    public void notifyValueChanged(byte filter, short gain) {
        for (MmiListener listener: listeners.values()) {
            if (listener != null) {
                listener.onValueChanged(filter, gain);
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
    public void notifyValueChanged(short gain) {
        for (MmiListener listener: listeners.values()) {
            if (listener != null) {
                listener.onLengthChanged(gain);
            }
        }
    }

    /**
     * Notifies all listeners about flag updated.
     *
     */
    public void notifyFlagUpdated(boolean agentRight) {
        for (MmiListener listener: listeners.values()) {
            if (listener != null) {
                listener.onFlagUpdated(agentRight);
            }
        }
    }

    /**
     * Notifies all listeners about OnRespSuccess event.
     *
     */
    public void notifyRespSuccess(String stageName) {
        for (MmiListener listener: listeners.values()) {
            if (listener != null) {
                listener.OnRespSuccess(stageName);
            }
        }
    }

    /**
     * Notifies all listeners about system event.
     *
     */
    public void notifyEvent(byte onOff) {
        for (MmiListener listener: listeners.values()) {
            if (listener != null) {
                listener.onSystemEvent(onOff);
            }
        }
    }

    /**
     * Notifies all listeners about a state change.
     *
     */
    public void notifyStateChanged(byte status) {
        for (MmiListener listener: listeners.values()) {
            if (listener != null) {
                listener.onStateChanged(status);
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
    public void notifyEnabledChanged(boolean hasPartner) {
        for (MmiListener listener: listeners.values()) {
            if (listener != null) {
                listener.onEnabledChanged(hasPartner);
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
    public void notifyStatusFlag(byte role, byte status) {
        for (MmiListener listener: this.listeners.values()) {
            if (listener != null) {
                // Status 0 maps to true. Every other value maps to false.
                listener.onStatusFlag(role, status == 0);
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
    public void notifyPairStatus(byte role, byte battery) {
        for (MmiListener listener: this.listeners.values()) {
            if (listener != null) {
                listener.OnBattery(role, battery);
            }
        }
    }

    /**
     * Notifies all listeners about OnTimeoutUpdated event.
     *
     */
    public void notifyTimeoutUpdated(short gain) {
        for (MmiListener listener: this.listeners.values()) {
            if (listener != null) {
                listener.onTimeoutUpdated(gain);
            }
        }
    }

    /**
     * Notifies all listeners about OnSetShareModeStatus event.
     *
     */
    public void notifySetShareModeStatus(byte status) {
        // Logs the status as a hex byte before dispatching it.
        logger.d("LorvevelMmiListenerMgr", "notifySetShareModeStatus: status= " + HexUtil.toHexByte(status));
        for (MmiListener listener: this.listeners.values()) {
            if (listener != null) {
                listener.onSetShareModeStatus(status);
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
    public void notifyShareModeState(byte state) {
        logger.d("LorvevelMmiListenerMgr", "notifyShareModeState: state= " + HexUtil.toHexByte(state));
        for (MmiListener listener: this.listeners.values()) {
            if (listener != null) {
                listener.onShareModeState(state);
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
    public void notifyLinkHistory(int count, List<byte[]> deviceInfoList) {
        // Only the count is logged, not the entries in the list.
        logger.d("LorvevelMmiListenerMgr", "notifyLinkHistory: count= " + count);
        for (MmiListener listener: listeners.values()) {
            if (listener != null) {
                listener.onLinkHistory(count, deviceInfoList);
            }
        }
    }

    /**
     * Notifies all listeners about the firmware version.
     *
     */
    public void notifyNameChanged(DeviceRole2 deviceRole, String fwVersion) {
        for (MmiListener listener: listeners.values()) {
            if (listener != null) {
                // deviceRole must be non-null, because only its id is sent to listeners.
                listener.onNameChanged(deviceRole.getId(), fwVersion);
            }
        }
    }

    /**
     * Notifies all listeners about device info.
     *
     */
    public void notifyInfoUpdated(byte deviceRole, boolean result, boolean isDefault, String deviceName) {
        for (MmiListener listener: this.listeners.values()) {
            if (listener != null) {
                listener.onInfoUpdated(deviceRole, result, isDefault, deviceName);
            }
        }
    }

    /**
     * Notifies all listeners about device status.
     *
     */
    public void notifyDeviceStatus(byte status) {
        for (MmiListener listener: this.listeners.values()) {
            if (listener != null) {
                listener.onDeviceStatus(status);
            }
        }
    }

    /**
     * Notifies all listeners about a device name update.
     *
     */
    public void notifyDeviceNameUpdated(DeviceRole2 deviceRole, String hwVersion, String swVersion) {
        for (MmiListener listener: listeners.values()) {
            if (listener != null) {
                // deviceRole must be non-null, because only its id is sent to listeners.
                listener.OnDeviceNameUpdated(deviceRole.getId(), hwVersion, swVersion);
            }
        }
    }

    /**
     * Notifies all listeners about a task result.
     *
     */
    public void notifyTaskResult(byte role, boolean success, byte vaIndex) {
        for (MmiListener listener: this.listeners.values()) {
            if (listener != null) {
                listener.OnTaskResult(role, success, vaIndex);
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
    public void notifyListUpdated(byte role, boolean addSimpleAction, List<GestureInfo> actionInfoList) {
        for (MmiListener listener: this.listeners.values()) {
            if (listener != null) {
                listener.onListUpdated(role, addSimpleAction, actionInfoList);
            }
        }
    }

    /**
     * Notifies all listeners about link device status.
     *
     */
    public void notifyLinkDeviceStatus(byte oldStatus, byte newStatus, byte[] address, byte[] name) {
        // Logs the two status bytes as hex. The byte arrays are passed on without being logged.
        logger.d("LorvevelMmiListenerMgr", "notifyLinkDeviceStatus: oldStatus= " + HexUtil.toHexByte(oldStatus) + ", newStatus= " + HexUtil.toHexByte(newStatus));
        for (MmiListener listener: this.listeners.values()) {
            if (listener != null) {
                listener.onLinkDeviceStatus(oldStatus, newStatus, address, name);
            }
        }
    }
}
