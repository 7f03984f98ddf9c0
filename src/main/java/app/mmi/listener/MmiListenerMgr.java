/*
 * Single shared registry of MmiListener objects keyed by tag. Each notify method walks the
 * listeners currently in the map and calls one callback on each, on the caller's own thread with
 * no queuing. Some methods turn device status bytes into booleans before calling out;
 * notifyDeviceInfo passes the role's id byte instead of the role object.
 */
package app.mmi.listener;

import com.lorvevel.liblogger.LorvevelLogger;

import app.fota.util.HexUtil;
import app.role.DeviceRole2;
import app.gesture.GestureInfo;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class MmiListenerMgr {
    /**
     * Created lazily by getInstance and never replaced afterwards.
     */
    private static MmiListenerMgr inst;
    /**
     * ConcurrentHashMap iteration is weakly consistent, so a listener added while a notify loop
     * runs may or may not be called, but the loop never throws ConcurrentModificationException.
     */
    private ConcurrentHashMap<String, MmiListener> listeners = new ConcurrentHashMap<>();
    LorvevelLogger logger = LorvevelLogger.getInstance();
    private static Object lockObj = new Object();

    private MmiListenerMgr() {}

    public static MmiListenerMgr getInstance() {
        // Locking on the static lockObj makes the null check and the creation one step, so two
        // first callers cannot build two instances.
        synchronized (lockObj) {
            if (inst == null) {
                inst = new MmiListenerMgr();
            }
        }
        return inst;
    }

    public void addListener(String tag, MmiListener listener) {
        // Holding the monitor keeps the containsKey check and the put together, so the replace log
        // line matches what actually happened when two adds race.
        synchronized (this) {
            if (tag == null || listener == null) {
                return;
            }
            // A later registration with the same tag replaces the earlier listener; null tags and
            // null listeners are ignored.
            if (listeners.containsKey(tag)) {
                logger.d("LorvevelMmiListenerMgr", "replaceListener: tag = " + tag);
            }
            logger.d("LorvevelMmiListenerMgr", "addListener: tag = " + tag);
            listeners.put(tag, listener);
        }
    }

    public void notifyRespSuccess(String stageName) {
        // No try/catch around the callback: an exception thrown by one listener propagates to the
        // caller and the remaining listeners are not called.
        for (MmiListener listener : listeners.values()) {
            if (listener != null) {
                listener.OnRespSuccess(stageName);
            }
        }
    }

    public void notifyDeviceInfo(DeviceRole2 role, String name, String v) {
        for (MmiListener listener : listeners.values()) {
            if (listener != null) {
                // role must not be null; its getId byte is what listeners receive.
                listener.onRequestInfo(role.getId(), name, v);
            }
        }
    }

    public void notifyPartnerList(byte role, boolean isList, List<GestureInfo> gestures) {
        for (MmiListener listener : listeners.values()) {
            if (listener != null) {
                listener.onListChanged(role, isList, gestures);
            }
        }
    }

    public void notifyShareMode(byte role, byte status) {
        for (MmiListener listener : listeners.values()) {
            if (listener != null) {
                // Status 0 becomes isSuccess true; any other byte, such as 1 or 0xFF, becomes
                // false.
                listener.onFlagEvent(role, status == 0);
            }
        }
    }

    public void notifyLock(byte role, byte status){
        for (MmiListener listener : listeners.values()) {
            if (listener != null) {
                // Same mapping as notifyShareMode, but delivered through onByteFlag: status 0
                // gives true, anything else false.
                listener.onByteFlag(role, status == 0);
            }
        }
    }

    public void notifyShareModeState(byte state) {
        logger.d("LorvevelMmiListenerMgr", "notifyShareModeState: state= " + HexUtil.toHexByte(state));
        for (MmiListener listener : listeners.values()) {
            if (listener != null) {
                listener.onShareModeStateChanged(state);
            }
        }
    }

    public void notifyModuleStatus(int moduleId, int status) {
        for (MmiListener listener : listeners.values()) {
            if (listener != null) {
                // moduleId arrives already offset by the caller; it is passed through unchanged.
                listener.onProgress(moduleId, status);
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

    public void notifyStopped(String simpleName) {
        logger.d("LorvevelMmiListenerMgr", "onStopped: " + simpleName);
        for (MmiListener listener : listeners.values()) {
            if (listener != null) {
                listener.onStopped(simpleName);
            }
        }
    }
}
