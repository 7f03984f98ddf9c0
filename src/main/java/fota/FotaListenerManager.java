/*
 * Holds one shared, tag-keyed set of FotaListener callbacks and relays each update event to every
 * registered listener. Callers get the instance through getInstance, register with addListener and
 * detach with removeListener or clearListeners. The notify methods then iterate the current map
 * values. Error notifications turn AgentCommand and FotaStatus2 into ordinals and add text from
 * FotaStatusText, and the two action notifications also clear the shared FotaStage.active flag.
 */
package fota;

import com.lorvevel.liblogger.LorvevelLogger;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

import app.fota3.AgentCommand;
import app.fota3.DualFotaInfo;
import app.fota3.FotaAction;
import app.fota3.FotaPartitionInfo;
import app.fota3.FotaStatus2;
import app.fota3.FotaStatusText;
import app.fota3.FotaStep;
import app.fota4.FotaStage;
import app.role.DeviceRole2;

public class FotaListenerManager {

    static private FotaListenerManager mFotaListenerManager = null;
    private static Object mLock = new Object();
    LorvevelLogger mLogger = LorvevelLogger.getInstance();
    /**
     * A ConcurrentHashMap lets notify loops run while other threads add or remove tags; each loop
     * sees a weakly consistent view of the map.
     */
    private ConcurrentHashMap<String, FotaListener> mMapListener;

    private FotaListenerManager() {
        this.mMapListener = new ConcurrentHashMap();
    }

    static public FotaListenerManager getInstance() {

        // The static lock makes the check and the creation atomic, so only one instance is ever
        // built.
        synchronized (mLock) {
            if (mFotaListenerManager == null) {
                mFotaListenerManager = new FotaListenerManager();
            }

        }
        return mFotaListenerManager;
    }

    public void addListener(String tag, FotaListener listener) {
        synchronized (this) {
            // This guard is needed because ConcurrentHashMap throws a NullPointerException on null
            // keys or values; such calls are ignored.
            if ((tag == null) || (listener == null)) {
                return;
            }
            if (this.mMapListener.contains(tag)) {
                return;
            }
            this.mMapListener.put(tag, listener);
        }
    }

    public void clearListeners() {
        synchronized (this) {
            // Synchronizes with addListener and removeListener on this instance; a notify loop
            // already running may still call listeners removed during its walk.
            this.mMapListener.clear();
        }
    }

    public void notifyWarning(String message) {
        Collection<FotaListener> mListeners = mMapListener.values();
        for (FotaListener listener : mListeners) {
            if (listener != null) {
                listener.onWarning(message);
            }
        }
    }

    public void notifyError(AgentCommand failStageEnum, FotaStatus2 error) {
        // Derives the message text from the status, so notifyError(X, S) equals
        // notifyAppListenerError(X, S, FotaStatusText.describe(S)).
        String message = FotaStatusText.describe(error);
        notifyAppListenerError(failStageEnum, error, message);
    }

    public void notifyAppListenerError(AgentCommand failStageEnum, FotaStatus2 error, String message) {
        mLogger.d("Airoha1562FotaListenerMgr", "notifyAppListenerError: " + message);
        Collection<FotaListener> mListeners = mMapListener.values();
        for (FotaListener listener : mListeners) {
            if (listener != null) {
                // Both enums travel as ordinals, so listeners must map the ints back through the
                // same enum declaration order.
                listener.onError(failStageEnum.ordinal(), error.ordinal(), message);
            }
        }
    }

    public void notifyMessage(String message) {
        Collection<FotaListener> mListeners = mMapListener.values();
        for (FotaListener listener : mListeners) {
            if (listener != null) {
                listener.onMessage(message);
            }
        }
    }

    void notifyAbnormalDisconnect() {
        // Reported with no failing stage (AgentCommand.None) and the ABNORMALLY_DISCONNECTED
        // status, with text from FotaStatusText.
        notifyError(AgentCommand.None, FotaStatus2.ABNORMALLY_DISCONNECTED);
    }

    public void notifyInfo(String message) {

        mLogger.d("Airoha1562FotaListenerMgr", message);

        Collection<FotaListener> mListeners = mMapListener.values();
        for (FotaListener listener : mListeners) {
            if (listener != null) {
                listener.onInfo(message);
            }
        }
    }

    public void setBatteryLevel(byte progress, int done) {
        Collection<FotaListener> mListeners = mMapListener.values();
        for (FotaListener listener : mListeners) {
            if (listener != null) {
                // Forwards both values unchanged to each listener's onData(byte, int).
                listener.onData(progress, done);
            }
        }
    }

    protected void notifyAction(FotaAction nextAction) {
        // The flag is cleared before listeners run, so any code they call sees FotaStage.active as
        // false; the end state is false either way.
        if (FotaStage.active) {
            FotaStage.active = false;
        }
        Collection<FotaListener> mListeners = mMapListener.values();

        for (FotaListener listener : mListeners) {
            if (listener != null) {
                listener.onAction(nextAction);
            }
        }
    }

    public void notifySingleAction(FotaStep fotaStep) {
        mLogger.d("Airoha1562FotaListenerMgr", "notifySingleAction: " + fotaStep);
        Collection<FotaListener> mListeners = mMapListener.values();
        for (FotaListener listener : mListeners) {
            if (listener != null) {
                listener.onSingleAction(fotaStep);
            }
        }

        // Here the flag is cleared only after all listeners have returned, so during
        // onSingleAction it still holds its previous value.
        if (FotaStage.active) {
            FotaStage.active = false;
        }
    }

    public void notifyResult(DualFotaInfo dualFotaInfo) {
        Collection<FotaListener> mListeners = mMapListener.values();
        for (FotaListener listener : mListeners) {
            if (listener != null) {
                listener.onResult(dualFotaInfo);
            }
        }
    }

    public void notifyNeedUpdateFileSystem(boolean isBusy) {
        Collection<FotaListener> mListeners = mMapListener.values();
        for (FotaListener listener : mListeners) {
            if (listener != null) {
                // Delivered through onBusyChanged with the given flag.
                listener.onBusyChanged(isBusy);
            }
        }
    }

    public void notifyFsVersion(DeviceRole2 device, String event) {
        Collection<FotaListener> mListeners = mMapListener.values();
        for (FotaListener listener : mListeners) {
            if (listener != null) {
                // Delivered through onEvent with the device role and event string.
                listener.onEvent(device, event);
            }
        }
    }

    public void notifyStateChanged(final FotaPartitionInfo stateInfo) {
        Collection<FotaListener> mListeners = mMapListener.values();
        for (FotaListener listener : mListeners) {
            if (listener != null) {
                listener.onStateChanged(stateInfo);
            }
        }
    }

    public void removeListener(String tag) {
        synchronized (this) {
            // A null tag is ignored because ConcurrentHashMap.remove(null) throws a
            // NullPointerException; an unknown tag is a no-op.
            if (tag == null) {
                return;
            }
            this.mMapListener.remove(tag);
            return;
        }
    }
}
