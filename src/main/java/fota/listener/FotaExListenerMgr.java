/*
 * Keeps one process-wide registry of FotaExListener callbacks keyed by a string tag and broadcasts
 * FOTA enable, progress, stage, error and lifecycle events to them. Callers get the shared object
 * through getInstance, register with addListener and drop every registration with clearListeners.
 * The package-private notify methods then loop over the current listeners, turning enum arguments
 * into ordinals before each callback. Registration and clearing synchronize on the instance, while
 * notifications iterate the concurrent map without locking, so a listener added or cleared during
 * a broadcast may or may not be called.
 */
package fota.listener;

import app.fota.FotaStatus2;
import app.fota3.AgentCommand;
import app.role.DeviceRole2;
import com.lorvevel.liblogger.LorvevelLogger;
import fota.model.FotaErrorFormatter;

import java.util.concurrent.ConcurrentHashMap;

public class FotaExListenerMgr
{
    /**
     * Created lazily by getInstance, which guards the null check with the static lock below.
     */
    private static FotaExListenerMgr instance;
    private static Object lock;
    /**
     * A concurrent map lets the notify loops iterate while addListener or clearListeners run under
     * the instance lock in another thread.
     */
    private ConcurrentHashMap<String, FotaExListener> listeners;
    LorvevelLogger logger;

    private FotaExListenerMgr() {
        listeners = new ConcurrentHashMap<String, FotaExListener>();
        logger = LorvevelLogger.getInstance();
    }

    static {
        lock = new Object();
    }

    public static FotaExListenerMgr getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new FotaExListenerMgr();
            }
        }

        return instance;
    }

    public void addListener(final String tag, final FotaExListener listener) {
        synchronized (this) {
            // Null input is dropped silently, which matters because ConcurrentHashMap rejects null
            // keys and values with a NullPointerException.
            if(tag == null || listener == null) return;

            if(listeners.contains(tag)) return;

            logger.d("LorvevelFotaExListenerMgr", "addListener: tag = " + tag);
            listeners.put(tag, listener);
        }
    }

    /**
     * Removes every tag at once; this class offers no way to remove a single tag.
     */
    public void clearListeners() {
        synchronized (this) {
            listeners.clear();
            logger.d("LorvevelFotaExListenerMgr", "ListenerMap: cleared");
        }
    }

    void notifyEnableChanged(boolean isEnable) {
        for (FotaExListener listener : listeners.values()) {
            if(listener != null) {
                listener.onEnableChanged(isEnable);
            }
        }
    }

    void notifyPrepared() {
        for (FotaExListener listener : listeners.values()) {
            if(listener != null) {
                listener.onPrepared();
            }
        }
    }

    void notifyFinished() {
        for (FotaExListener listener : listeners.values()) {
            if(listener != null) {
                listener.onFinished();
            }
        }
    }

    void notifyError(int stageEnum, int errorEnum) {
        logger.d("LorvevelFotaExListenerMgr", "notifyError(), stageEnum= " + stageEnum + ", errorEnum= " + errorEnum);
        for (FotaExListener listener : listeners.values()) {
            if(listener != null) {
                listener.onError(stageEnum, errorEnum);
            }
        }
    }

    // Reported with the Unknown stage
    void notifyErrorCode(FotaStatus2 eventCode) {
        // The formatted text only feeds the debug log; listeners get the two ordinals alone.
        String errText = FotaErrorFormatter.format(eventCode);

        logger.d("LorvevelFotaExListenerMgr", "notifyError: "+errText);
        for (FotaExListener listener : listeners.values()) {
            if(listener != null) {
                // Ordinals follow enum declaration order, so reordering AgentCommand or
                // FotaStatus2 constants changes the ints that listeners receive.
                listener.onError(AgentCommand.Unknown.ordinal(), eventCode.ordinal());
            }
        }
    }

    void notifyProgress(DeviceRole2 role, int progress) {
        for (FotaExListener listener : listeners.values()) {
            if(listener != null) {
                // The role's ordinal arrives in the callback's status parameter, not as a separate
                // role argument.
                listener.onProgress(role.ordinal(), progress);
            }
        }
    }

    void notifyStageChanged(int stage) {
        for (FotaExListener listener : listeners.values()) {
            if(listener != null) {
                listener.onStageChanged(stage);
            }
        }
    }

    void notifyTransferCompleted() {
        logger.d("LorvevelFotaExListenerMgr", "TransferCompleted");
        for (FotaExListener listener : listeners.values()) {
            if(listener != null) {
                listener.onTransferCompleted();
            }
        }
    }
}
