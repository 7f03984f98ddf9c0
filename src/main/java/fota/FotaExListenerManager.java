/*
 * Keeps one process-wide registry of FotaExListener callbacks keyed by a string tag and fans each
 * update event out to all of them. Code obtains the shared instance through getInstance and
 * registers listeners with addListener. Code in this package fires the package-private notify
 * methods, each of which walks the current map values and calls the matching callback. Enum
 * arguments reach listeners as their ordinal ints.
 */
package fota;

import com.lorvevel.liblogger.LorvevelLogger;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

import app.fota3.AgentCommand;
import app.fota3.FotaStatus2;
import app.fota3.FotaStatusText;
import app.role.DeviceRole2;

public class FotaExListenerManager {

    /**
     * Lazily created singleton, read and written only under mLock inside getInstance.
     */
    static private FotaExListenerManager mFotaListenerManager = null;
    private static Object mLock = new Object();
    LorvevelLogger mLogger = LorvevelLogger.getInstance();
    /**
     * A ConcurrentHashMap lets notify loops iterate while listeners are being added without a
     * ConcurrentModificationException; each loop sees a weakly consistent view of the map.
     */
    private ConcurrentHashMap<String, FotaExListener> mMapListener;

    private FotaExListenerManager() {
        this.mMapListener = new ConcurrentHashMap();
    }

    static public FotaExListenerManager getInstance() {

        // Locking on the static mLock makes the null check and the creation atomic, so concurrent
        // first calls still build only one instance.
        synchronized (mLock) {
            if (mFotaListenerManager == null) {
                mFotaListenerManager = new FotaExListenerManager();
            }

        }
        return mFotaListenerManager;
    }

    public void addListener(String tag, FotaExListener listener) {
        synchronized (this) {
            // Null tags or listeners are dropped silently because ConcurrentHashMap rejects null
            // keys and values with a NullPointerException.
            if ((tag == null) || (listener == null)) {
                return;
            }
            if (this.mMapListener.contains(tag)) {
                return;
            }
            mLogger.d("LorvevelFotaExListenerMgr", "addListener: tag = " + tag);
            this.mMapListener.put(tag, listener);
        }
    }

    void notifyBusyChanged(boolean isBusy) {
        Collection<FotaExListener> mListeners = mMapListener.values();
        for (FotaExListener listener : mListeners) {
            if (listener != null) {
                listener.onBusyChanged(isBusy);
            }
        }
    }

    void notifyRebooted() {
        mLogger.d("LorvevelFotaExListenerMgr", "notifyAppListenerRebooted");
        Collection<FotaExListener> mListeners = mMapListener.values();
        for (FotaExListener listener : mListeners) {
            if (listener != null) {
                listener.onRebooted();
            }
        }
    }

    void notifyCompleted() {
        mLogger.d("LorvevelFotaExListenerMgr", "notifyCompleted");
        Collection<FotaExListener> mListeners = mMapListener.values();
        for (FotaExListener listener : mListeners) {
            if (listener != null) {
                listener.onCompleted();
            }
        }
    }

    void notifyError(int stageEnum, int errorEnum) {
        mLogger.d("LorvevelFotaExListenerMgr", "notifyError(), stageEnum= " + stageEnum +
                ", errorEnum= " + errorEnum);
        Collection<FotaExListener> mListeners = mMapListener.values();
        for (FotaExListener listener : mListeners) {
            if (listener != null) {
                listener.onError(stageEnum, errorEnum);
            }
        }
    }

    void notifyErrorCode(FotaStatus2 error) {
        mLogger.d("LorvevelFotaExListenerMgr", "notifyError: " + FotaStatusText.describe(error));
        Collection<FotaExListener> mListeners = mMapListener.values();
        for (FotaExListener listener : mListeners) {
            if (listener != null) {
                // The stage slot always carries AgentCommand.Unknown's ordinal and the error slot
                // the FotaStatus2 ordinal, so listeners receive the same int pair through
                // onError(int, int) that notifyError delivers.
                int x = AgentCommand.Unknown.ordinal();
                int y = error.ordinal();
                listener.onError(x, y);
            }
        }
    }

    void notifyStep(DeviceRole2 role, int step) {
        Collection<FotaExListener> mListeners = mMapListener.values();
        for (FotaExListener listener : mListeners) {
            if (listener != null) {
                // The role is passed as its DeviceRole2 ordinal; a null role throws a
                // NullPointerException as soon as one listener is reached.
                listener.onStep(role.ordinal(), step);
            }
        }
    }

    void notifyTransferCompleted() {
        mLogger.d("LorvevelFotaExListenerMgr", "TransferCompleted");
        Collection<FotaExListener> mListeners = mMapListener.values();
        for (FotaExListener listener : mListeners) {
            if (listener != null) {
                listener.onTransferCompleted();
            }
        }
    }
}
