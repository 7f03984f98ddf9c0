/*
 * Relays ANC events from one shared instance to every registered listener. Each notify method
 * walks the current listener map and calls the matching AncUserTriggerListener callback on the
 * caller's thread. A listener registered under an existing tag replaces the old one. Listeners are
 * never removed, so each stays for the life of the process.
 */
package lorvevel.anc;

import anc.data.AncDeviceData;

import app.frame.AncParamSet;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A single process-wide instance passes the ANC manager's and stages' events on to every
 * registered listener, keyed by tag (a later listener with the same tag replaces the earlier).
 */
public class AncListenerManager {
    /**
     * Guards creation of the instance, so two first callers cannot build two managers.
     */
    private static final Object LOCK = new Object();

    private static AncListenerManager instance;

    /**
     * A concurrent map lets register run while a notify loop iterates. The loop sees a weakly
     * consistent view and never throws ConcurrentModificationException.
     */
    private final ConcurrentHashMap<String, AncUserTriggerListener> listeners = new ConcurrentHashMap<>();

    private AncListenerManager() {
    }

    public static AncListenerManager getInstance() {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new AncListenerManager();
            }
        }
        return instance;
    }

    public void register(String tag, AncUserTriggerListener listener) {
        // A null tag or listener makes ConcurrentHashMap throw NullPointerException.
        listeners.put(tag, listener);
    }

    /**
     * With no listener registered, this and every other notify method do nothing, and the event is
     * lost.
     */
    public void onStageDone(String stageName) {
        for (AncUserTriggerListener listener : listeners.values()) {
            listener.OnRespSuccess(stageName);
        }
    }

    public void notifyStopped(String stageName) {
        for (AncUserTriggerListener listener : listeners.values()) {
            listener.onStopped(stageName);
        }
    }

    public void notifyResponseTimeout() {
        for (AncUserTriggerListener listener : listeners.values()) {
            listener.onResponseTimeout();
        }
    }

    public void notifyDeviceData(int moduleId, Object data) {
        for (AncUserTriggerListener listener : listeners.values()) {
            listener.onDataChanged(moduleId, data);
        }
    }

    /**
     * The status byte is passed on unchanged; a listener's default onModeChanged forwards it to
     * onByteEvent.
     */
    public void notifyAncStatus(byte status) {
        for (AncUserTriggerListener listener : listeners.values()) {
            listener.onModeChanged(status);
        }
    }

    public void notifyEarCompensation(byte status, byte filter, byte defaultFilter) {
        for (AncUserTriggerListener listener : listeners.values()) {
            listener.onAncStateChanged(status, filter, defaultFilter);
        }
    }

    public void notifyEnvironmentInfo(AncDeviceData data) {
        for (AncUserTriggerListener listener : listeners.values()) {
            listener.onEnvironmentDetectionInfo(data);
        }
    }

    public void notifyEnvironmentStatus(byte status, byte enable) {
        for (AncUserTriggerListener listener : listeners.values()) {
            listener.onEnvironmentDetectionStatus(status, enable);
        }
    }

    public void notifyModuleInfo(byte filter, short gain) {
        for (AncUserTriggerListener listener : listeners.values()) {
            listener.onGainChanged(filter, gain);
        }
    }

    public void notifyResult(AncParamSet result) {
        for (AncUserTriggerListener listener : listeners.values()) {
            listener.onParamSetChanged(result);
        }
    }

    /**
     * Reaches listeners as onEnvironmentMessage, whose default is empty. Only a listener that
     * overrides it sees the message.
     */
    public void notifyError(String message) {
        for (AncUserTriggerListener listener : listeners.values()) {
            listener.onEnvironmentMessage(message);
        }
    }
}
