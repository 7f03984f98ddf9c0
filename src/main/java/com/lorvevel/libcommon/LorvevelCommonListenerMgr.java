/*
 * Process-wide registry that fans each notification out to every registered listener with
 * identical arguments. Listeners live in one shared ConcurrentHashMap keyed by a caller-chosen
 * tag. Add, remove and clear lock on the instance, but the notify methods take no lock and iterate
 * the map's weakly consistent view. A listener added or removed during a fan-out may or may not be
 * called, and the call order between listeners is unspecified.
 */
package com.lorvevel.libcommon;

import com.lorvevel.liblogger.LorvevelLogger;

import java.util.concurrent.ConcurrentHashMap;

public class LorvevelCommonListenerMgr {
    private static final String TAG = "LorvevelCommonListenerMgr";

    private static LorvevelCommonListenerMgr gSingletonInstance = null;
    private static Object gSingletonLock = new Object();
    LorvevelLogger gLogger = LorvevelLogger.getInstance();

    /**
     * The static lock ensures concurrent first calls create only one instance, and the instance is
     * never reset afterwards.
     */
    public static LorvevelCommonListenerMgr getInstance() {
        synchronized (gSingletonLock) {
            if (null == gSingletonInstance) {
                gSingletonInstance = new LorvevelCommonListenerMgr();
            }
        }
        return gSingletonInstance;
    }

    private LorvevelCommonListenerMgr() {}

    /**
     * ConcurrentHashMap rejects null keys and values, so the null checks in addListener and
     * removeListener keep these calls from throwing.
     */
    private ConcurrentHashMap<String, LorvevelCommonListener> mAddrListenerMap = new ConcurrentHashMap<>();

    public void addListener(String tag, LorvevelCommonListener listner) {
        synchronized (this) {
            if (tag != null && listner != null) {
                // A repeated tag keeps its first listener and silently ignores the new one, so to
                // replace a listener call removeListener first.
                if ( mAddrListenerMap.containsKey(tag) ) {
                    return;
                }
                gLogger.d(TAG, "addListener: tag = " + tag);
                mAddrListenerMap.put(tag, listner);
            }
        }
    }

    /**
     * A notify loop already in progress may still reach listeners it had not yet visited when the
     * map was cleared.
     */
    public void clearListener() {
        gLogger.d(TAG, "clearListener");
        synchronized (this) {
            mAddrListenerMap.clear();
            gLogger.d(TAG, "cleared");
        }
    }

    public void notifyAppListenersSuccess(String stageName) {
        for (LorvevelCommonListener listener: mAddrListenerMap.values()) {
            if (listener != null) {
                listener.OnRespSuccess(stageName);
            }
        }
    }

    public void notifyAvailableDstId(byte cmdByte, byte srcDstId) {
        for (LorvevelCommonListener listener: mAddrListenerMap.values()) {
            if (listener != null) {
                listener.onNotifyAvailableDstId(cmdByte, srcDstId);
            }
        }
    }

    public void notifyReadChipName(boolean status, String chipName) {
        for (LorvevelCommonListener listener: mAddrListenerMap.values()) {
            if (listener != null) {
                listener.onNotifyReadChipName(status, chipName);
            }
        }
    }

    public void notifyReadDeviceType(byte deviceType, byte subType) {
        for (LorvevelCommonListener listener: mAddrListenerMap.values()) {
            if (listener != null) {
                listener.onNotifyReadDeviceType(deviceType, subType);
            }
        }
    }

    public void notifyReadNvdmVersion(boolean isSuccess, byte version) {
        for (LorvevelCommonListener listener: mAddrListenerMap.values()) {
            if (listener != null) {
                listener.onNotifyReadNvdmVersion(isSuccess, version);
            }
        }
    }

    public void onResponseTimeout() {
        for (LorvevelCommonListener listener: mAddrListenerMap.values()) {
            if (listener != null) {
                listener.onResponseTimeout();
            }
        }
    }

    public void onStopped(String reason) {
        gLogger.d(TAG, "onStopped: "+reason);
        for (LorvevelCommonListener listener: mAddrListenerMap.values()) {
            if (listener != null) {
                listener.onStopped(reason);
            }
        }
    }

    /**
     * Removing a tag that is not registered leaves the map unchanged.
     */
    public void removeListener(String tag) {
        gLogger.d(TAG, "removeListener: tag = " + tag);
        synchronized (this) {
            if (tag != null) {
                mAddrListenerMap.remove(tag);
                gLogger.d(TAG, "removed");
            }
        }
    }
}
