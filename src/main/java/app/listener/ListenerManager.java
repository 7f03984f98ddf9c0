/*
 * Keeps a process-wide set of MmiListener callbacks keyed by a caller-chosen tag and fans each
 * device event out to all of them. getInstance lazily creates the single manager. addListener and
 * clearListeners change the map under the manager's own lock, while every notify method walks the
 * map's values without locking. Several notify methods turn a raw status byte into a boolean
 * before calling out, and some of the role-typed ones pass only the role's id byte. Listeners run
 * on the caller's thread in the map's iteration order, which need not match registration order.
 */
package app.listener;

import app.fota.util.HexUtil;
import app.gesture.GestureInfo;
import app.role.DeviceRole2;

import com.lorvevel.liblogger.LorvevelLogger;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ListenerManager {
    /**
     * Assigned only inside getInstance and never reset, so one manager serves the whole process.
     */
    private static ListenerManager instance;
    /**
     * Static monitor that guards creation of the instance, separate from the per-object lock used
     * when listeners change.
     */
    private static Object lock = new Object();
    LorvevelLogger logger = LorvevelLogger.getInstance();
    /**
     * Maps tag to listener; the concurrent map lets notify loops run while another thread adds or
     * clears without throwing ConcurrentModificationException.
     */
    private ConcurrentHashMap<String, MmiListener> listeners;
    private ListenerManager() {
        listeners = new ConcurrentHashMap<>();
    }
    public static ListenerManager getInstance() {
        // The null check and the assignment both sit inside the lock, so two threads racing here
        // still get a single manager.
        synchronized (lock) {
            if (instance == null) {
                instance = new ListenerManager();
            }
        }
        return instance;
    }

    public void notifyInfo(String info) {
        // Iteration is weakly consistent: a listener added or cleared while this loop runs may or
        // may not be called.
        for (MmiListener listener : listeners.values()) {
            if (listener != null) {
                listener.onInfo(info);
            }
        }
    }

    public void notifyShortValue(short shortValue) {
        for (MmiListener listener : listeners.values()) {
            if (listener != null) {
                listener.onShortValue(shortValue);
            }
        }
    }

    /**
     * For example, status 0x05 reaches onToggle as false; the role byte is forwarded unchanged.
     */
    public void notifyToggle(byte role, byte status) {
        for (MmiListener listener : listeners.values()) {
            if (listener != null) {
                boolean enabled = false;
                // A status of zero means enabled, and any other value means disabled.
                if (status == (byte) 0x00) {
                    enabled = true;
                }
                listener.onToggle(role, enabled);
            }
        }
    }

    /**
     * Uses the same zero-means-true mapping as notifyToggle; only the target callback, onByteFlag,
     * differs.
     */
    public void notifyByteFlag(byte role, byte status) {
        for (MmiListener listener : listeners.values()) {
            if (listener != null) {
                boolean enabled = false;
                if (status == (byte) 0x00) {
                    enabled = true;
                }
                listener.onByteFlag(role, enabled);
            }
        }
    }

    /**
     * Same status mapping again, delivered to onStateFlag.
     */
    public void notifyStateFlag(byte role, byte status) {
        for (MmiListener listener : listeners.values()) {
            if (listener != null) {
                boolean enabled = false;
                if (status == (byte) 0x00) {
                    enabled = true;
                }
                listener.onStateFlag(role, enabled);
            }
        }
    }

    /**
     * Both numbers are forwarded as given, so listeners do any ratio or range handling themselves.
     */
    public void notifyProgress(int progress, int maxProgress) {
        for (MmiListener listener : listeners.values()) {
            if (listener != null) {
                listener.onProgress(progress, maxProgress);
            }
        }
    }

    public void notifyResponseTimeout() {
        for (MmiListener listener : listeners.values()) {
            if (listener != null) {
                listener.onResponseTimeout();
            }
        }
    }

    /**
     * Logs the tag before fanning out, so the stop is recorded even when no listener is
     * registered.
     */
    public void notifyStopped(String tag) {
        logger.d("LorvevelMmiListenerMgr", "onStopped: " + tag);
        for (MmiListener listener : listeners.values()) {
            if (listener != null) {
                listener.onStopped(tag);
            }
        }
    }

    /**
     * A null tag or listener is ignored without error, and a tag already present keeps its first
     * listener because a second registration under that tag is dropped, not swapped in.
     */
    public void addListener(String tag, MmiListener listener) {
        // Holding the manager lock makes the containsKey check and the put one step, so two
        // threads adding the same tag cannot both succeed.
        synchronized (this) {
            if (tag == null || listener == null) {
                return;
            }
            if (listeners.containsKey(tag)) {
                return;
            }
            logger.d("LorvevelMmiListenerMgr", "addListener: tag = " + tag);
            listeners.put(tag, listener);
        }
    }

    /**
     * Removes every listener at once; a notify loop already running on another thread may still
     * reach listeners it had not yet visited.
     */
    public void clearListeners() {
        logger.d("LorvevelMmiListenerMgr", "clearListener");
        synchronized (this) {
            listeners.clear();
            logger.d("LorvevelMmiListenerMgr", "cleared");
        }
    }

    public void notifyEnabled(boolean enabled) {
        for (MmiListener listener : listeners.values()) {
            if (listener != null) {
                listener.onEnabled(enabled);
            }
        }
    }

    public void notifyByteShort(byte filter, short gain) {
        for (MmiListener listener : listeners.values()) {
            if (listener != null) {
                listener.onByteShort(filter, gain);
            }
        }
    }

    public void notifyRoleChanged(byte role) {
        for (MmiListener listener : listeners.values()) {
            if (listener != null) {
                listener.onRoleChanged(role);
            }
        }
    }

    public void notifyByteEvent(byte opcode) {
        for (MmiListener listener : listeners.values()) {
            if (listener != null) {
                listener.onByteEvent(opcode);
            }
        }
    }

    public void notifyRespSuccess(String opcode) {
        for (MmiListener listener : listeners.values()) {
            if (listener != null) {
                listener.OnRespSuccess(opcode);
            }
        }
    }

    public void notifyIrChanged(byte ir) {
        for (MmiListener listener : listeners.values()) {
            if (listener != null) {
                listener.onIrChanged(ir);
            }
        }
    }

    public void notifyBytePair(byte role, byte level) {
        for (MmiListener listener : listeners.values()) {
            if (listener != null) {
                listener.onBytePair(role, level);
            }
        }
    }

    /**
     * Logs the payload in hex first; every listener then gets the same array reference, so a
     * change made by one listener is visible to those after it.
     */
    public void notifyCustomResp(byte[] payload) {
        logger.d("LorvevelMmiListenerMgr", "notifyCustomResp: " + HexUtil.toHexString(payload));
        for (MmiListener listener : listeners.values()) {
            if (listener != null) {
                listener.onCustomResp(payload);
            }
        }
    }

    public void notifyDetailed(byte role, boolean read, boolean isDefault, String deviceName) {
        for (MmiListener listener : listeners.values()) {
            if (listener != null) {
                listener.onDetailed(role, read, isDefault, deviceName);
            }
        }
    }

    /**
     * Passes role.getId() rather than the role object; a null role throws NullPointerException
     * only when at least one listener is registered, because getId runs inside the loop.
     */
    public void notifyRequestInfo(DeviceRole2 role, String rIrq, String rIpr) {
        for (MmiListener listener : listeners.values()) {
            if (listener != null) {
                listener.onRequestInfo(role.getId(), rIrq, rIpr);
            }
        }
    }

    /**
     * Same id conversion as notifyRequestInfo, with the device name forwarded as given.
     */
    public void notifyNamed(DeviceRole2 role, String deviceName) {
        for (MmiListener listener : listeners.values()) {
            if (listener != null) {
                listener.onNamed(role.getId(), deviceName);
            }
        }
    }

    public void notifyState(byte status) {
        for (MmiListener listener : listeners.values()) {
            if (listener != null) {
                listener.onState(status);
            }
        }
    }

    public void notifyFlag(boolean enabled) {
        for (MmiListener listener : listeners.values()) {
            if (listener != null) {
                listener.onFlagChanged(enabled);
            }
        }
    }

    public void notifyListChanged(byte ir, boolean isRegistered, List<GestureInfo> gestureInfo) {
        for (MmiListener listener : listeners.values()) {
            if (listener != null) {
                listener.onListChanged(ir, isRegistered, gestureInfo);
            }
        }
    }

    public void notifyShort(short value) {
        for (MmiListener listener : listeners.values()) {
            if (listener != null) {
                listener.onShort(value);
            }
        }
    }

    public void notifyThreeValues(byte role, boolean isLeft, byte ir) {
        for (MmiListener listener : listeners.values()) {
            if (listener != null) {
                listener.onThreeValues(role, isLeft, ir);
            }
        }
    }

    /**
     * Logs the raw byte in hex and forwards it unconverted, unlike the methods that map a status
     * to a boolean.
     */
    public void notifyIrOnOff(byte enabled) {
        logger.d("LorvevelMmiListenerMgr", "notifyIrOnOff: " + HexUtil.toHexByte(enabled));
        for (MmiListener listener : listeners.values()) {
            if (listener != null) {
                listener.onIrOnOff(enabled);
            }
        }
    }

    /**
     * Unlike notifyRequestInfo, the DeviceRole2 object itself is passed on, and params is the same
     * array for every listener.
     */
    public void notifyCustomPacket(byte opcode, byte nestCode, byte[] params, DeviceRole2 role) {
        for (MmiListener listener : listeners.values()) {
            if (listener != null) {
                listener.onCustomPacket(opcode, nestCode, params, role);
            }
        }
    }

    public void notifyBoolean(boolean enabled) {
        for (MmiListener listener : listeners.values()) {
            if (listener != null) {
                listener.onBoolean(enabled);
            }
        }
    }

    public void notifyStatus(byte status) {
        for (MmiListener listener : listeners.values()) {
            if (listener != null) {
                listener.onStatus(status);
            }
        }
    }

    public void notifyData(byte[] data) {
        for (MmiListener listener : listeners.values()) {
            if (listener != null) {
                listener.onData(data);
            }
        }
    }

    /**
     * Same zero-means-true status mapping, delivered to onFlagEvent.
     */
    public void notifyFlagEvent(byte role, byte status) {
        for (MmiListener listener : listeners.values()) {
            if (listener != null) {
                boolean enabled = false;
                if (status == (byte) 0x00) {
                    enabled = true;
                }
                listener.onFlagEvent(role, enabled);
            }
        }
    }

    /**
     * Logs both values before delivery; the boolean and the error code reach listeners unchanged.
     */
    public void notifyRhoDone(boolean isNewMaster, int errCode) {
        logger.d("LorvevelMmiListenerMgr", "notifyRhoDone: status= " + isNewMaster + ", agentChannel= " + errCode);
        for (MmiListener listener : listeners.values()) {
            if (listener != null) {
                listener.onRhoDone(isNewMaster, errCode);
            }
        }
    }

}
