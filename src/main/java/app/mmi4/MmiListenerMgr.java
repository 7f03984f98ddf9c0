/*
 * A process-wide registry that sends each device event to every registered MmiListener.
 * getInstance creates a single instance on first use under a static lock. Listeners live in a
 * concurrent map keyed by tag, so each tag maps to at most one listener. Each notify method walks
 * the map's values and calls the matching callback on the calling thread; some log the value in
 * hex first. Broadcasts take no lock, so a broadcast that overlaps an addListener call may or may
 * not reach the new listener.
 */
package app.mmi4;

import com.lorvevel.liblogger.LorvevelLogger;

import app.fota.util.HexUtil;

import java.util.concurrent.ConcurrentHashMap;

public class MmiListenerMgr {

    LorvevelLogger logger = LorvevelLogger.getInstance();
    final String TAG = "LorvevelMmiListenerMgr";
    /**
     * Static monitor for getInstance, because no instance exists to lock on before the first call.
     */
    private static Object object = new Object();
    private ConcurrentHashMap<String,MmiListener> listeners = new ConcurrentHashMap<>();
    private static MmiListenerMgr instance = null;

    private MmiListenerMgr() {

    }

    /**
     * The null check and the creation share one critical section, so first calls made at the same
     * time still produce a single instance.
     */
    public static MmiListenerMgr getInstance() {
        synchronized (object) {
            if (instance == null) {
                instance =new MmiListenerMgr();
            }
        }
        return instance;
    }

    /**
     * Null tags or listeners are ignored; registering the same listener again under its tag is a
     * no-op, while a different listener replaces the one previously held under that tag.
     */
    public void addListener(String tag, MmiListener listener) {
        // Makes the lookup and the put one step with respect to other addListener calls; the
        // concurrent map alone would not stop two threads racing on the same tag.
        synchronized (this) {
            if (tag == null || listener == null) {
                return;
            }
            if (listeners.get(tag) == listener) {
                return;
            }
            logger.d(TAG,"addListener: tag = " +tag);
            listeners.put(tag,listener);
        }
    }

    public void notifyAdvancedPassthroughChanged(byte status) {
        logger.d(TAG,"notifyAdvancedPassthroughOnOff: " + HexUtil.toHexByte(status));
        // Iteration over ConcurrentHashMap values is weakly consistent: it throws no exception if
        // the map changes mid-loop, and the delivery order is unspecified.
        for (MmiListener listener : listeners.values()) {
            if (listener != null) {
                listener.onAdvancedPassthroughChanged(status);
            }
        }
    }
    /**
     * MmiManager calls this with the current stage's simple name after every successful response.
     */
    public void notifyOnRespSuccess(String cmdName) {
        for (MmiListener listener : listeners.values()) {
            if (listener != null) {
                listener.OnRespSuccess(cmdName);
            }
        }
    }

    public void notifyAutoPowerOffStatus(byte status, int data) {
        // status is logged in hex and data in decimal.
        logger.d(TAG,"notifyAutoPowerOffStatus: status" + HexUtil.toHexByte(status) +", time = " + data);
        for (MmiListener listener : listeners.values()) {
            if (listener != null) {
                listener.onAutoPowerOffStatus(status,data);
            }
        }
    }

    public void notifyIrOnOff(byte status) {
        logger.d(TAG,"notifyIrOnOff: " + HexUtil.toHexByte(status));
        for (MmiListener listener : listeners.values()) {
            if (listener != null) {
                listener.onIrOnOff(status);
            }
        }
    }

    public void notifyDeviceData(byte[] data) {
        for (MmiListener listener : listeners.values()) {
            if (listener != null) {
                listener.onData(data);
            }
        }
    }

    public void notifySetAutoPowerOffStatus(byte status) {
        logger.d(TAG,"notifySetAutoPowerOffStatus: " + HexUtil.toHexByte(status));
        for (MmiListener listener : listeners.values()) {
            if (listener != null) {
                listener.onAutoPowerOffSet(status);
            }
        }
    }

    public void notifySetShareModeStatus(byte status) {
        logger.d(TAG,"notifySetShareModeStatus: status= " + HexUtil.toHexByte(status));
        for (MmiListener listener : listeners.values()) {
            if (listener != null) {
                listener.onShareModeChanged(status);
            }
        }
    }

    public void notifyShareModeState(byte state) {
        logger.d(TAG,"notifyShareModeState: state= " + HexUtil.toHexByte(state));
        for (MmiListener listener : listeners.values()) {
            if (listener != null) {
                listener.onShareModeStateChanged(state);
            }
        }
    }

    public void notifyPartnerStatus(short status) {
        for (MmiListener listener : listeners.values()) {
            if (listener != null) {
                listener.onPartnerStatusChanged(status);
            }
        }
    }
    public void notifyStatusChanged(byte status) {
        for (MmiListener listener : listeners.values()) {
            if (listener != null) {
                listener.onStatusChanged(status);
            }
        }
    }

    public void notifyTouchOnOff(byte status) {
        logger.d(TAG,"notifyTouchOnOff: " + HexUtil.toHexByte(status));
        for (MmiListener listener : listeners.values()) {
            if (listener != null) {
                listener.onTouchChanged(status);
            }
        }
    }

    /**
     * Forwards moduleId unchanged; for status notifications MmiManager has already added 200 to
     * it.
     */
    public void notifyModuleStatus(int moduleId, int status) {
        for (MmiListener listener : listeners.values()) {
            if (listener != null) {
                listener.onProgress(moduleId,status);
            }
        }
    }

    /**
     * Carries no argument, so unlike notifyStopped it does not tell listeners which stage timed
     * out.
     */
    public void notifyResponseTimeout() {
        for (MmiListener listener : listeners.values()) {
            if (listener != null) {
                listener.onResponseTimeout();
            }
        }
    }

    public void notifyStopped(String cmdName) {
        logger.d(TAG,"onStopped: " + cmdName);
        for (MmiListener listener : listeners.values()) {
            if (listener != null) {
                listener.onStopped(cmdName);
            }
        }
    }
}
