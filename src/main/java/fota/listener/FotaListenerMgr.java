/*
 * Maintains one shared registry of FotaListener callbacks keyed by tag and relays detailed FOTA
 * output to them: log lines, warnings, messages, errors with text, packet and response notices,
 * events, results, text, reset and completion. getInstance creates the single instance lazily
 * under a static lock, and addListener and removeListener change the map while synchronized on
 * that instance. Each notify method loops over the map's current values without locking and calls
 * the matching callback, so a registration changed mid-broadcast may be seen or missed. Errors
 * flow from notifyError or notifyAbnormalDisconnect into notifyErrorDetail, which logs once and
 * sends ordinals with the text.
 */
package fota.listener;

import app.fota.FotaStatus2;
import app.fota3.AgentCommand;
import com.lorvevel.liblogger.LorvevelLogger;
import fota.model.FotaErrorFormatter;
import fota.model.FotaEvent;
import fota.model.FotaEvent2;

import java.util.concurrent.ConcurrentHashMap;

public class FotaListenerMgr
{
    private static FotaListenerMgr instance;
    private static Object lock;
    /**
     * Concurrent so that the unlocked notify loops can run while registrations change in another
     * thread.
     */
    private ConcurrentHashMap<String, FotaListener> listeners;
    LorvevelLogger logger;

    private FotaListenerMgr() {
        this.listeners = new ConcurrentHashMap();
        this.logger = LorvevelLogger.getInstance();
    }

    static {
        FotaListenerMgr.lock = new Object();
    }

    public static FotaListenerMgr getInstance() {
        synchronized (FotaListenerMgr.lock) {
            if (FotaListenerMgr.instance == null) {
                FotaListenerMgr.instance = new FotaListenerMgr();
            }
        }
        return FotaListenerMgr.instance;
    }

    /**
     * Null tags or listeners are ignored, since ConcurrentHashMap would throw NullPointerException
     * on a null key or value.
     */
    public void addListener(final String tag, final FotaListener listener) {
        synchronized (this) {
            if (tag == null || listener == null) {
                return;
            }
            if (this.listeners.contains(tag)) {
                return;
            }
            this.listeners.put(tag, listener);
        }
    }

    /**
     * A null tag returns early because ConcurrentHashMap.remove throws on null; removing a tag
     * that was never added does nothing.
     */
    public void removeListener(final String tag) {
        synchronized (this) {
            if (tag == null) {
                return;
            }
            this.listeners.remove(tag);
        }
    }

    /**
     * Package-private, like notifyMessage, so only classes in fota.listener can raise these two
     * notifications.
     */
    void notifyEnableChanged(final boolean isEnable) {
        for (final FotaListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onEnableChanged(isEnable);
            }
        }
    }

    public void notifyWarning(final String text) {
        for (final FotaListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onWarning(text);
            }
        }
    }

    /**
     * Builds the text with FotaErrorFormatter and delegates, so formatted and caller-supplied
     * errors share one log line and one broadcast path.
     */
    public void notifyError(final AgentCommand stage, final FotaStatus2 eventCode) {
        final String errText = FotaErrorFormatter.format(eventCode);
        this.notifyErrorDetail(stage, eventCode, errText);
    }

    /**
     * stage and eventCode are dereferenced inside the loop for their ordinals, so a null value
     * throws only when at least one listener is registered.
     */
    public void notifyErrorDetail(final AgentCommand stage, final FotaStatus2 eventCode, final String errText) {
        this.logger.d("LorvevelFotaListenerMgr", "notifyAppListenerError: " + errText);
        for (final FotaListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onErrorDetail(stage.ordinal(), eventCode.ordinal(), errText);
            }
        }
    }

    void notifyMessage(final String text) {
        for (final FotaListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onMessage(text);
            }
        }
    }

    public void notifyLog(final String text) {
        // The text goes to the debug log before listeners see it, matching the onLog contract of
        // receiving what is also logged.
        this.logger.d("LorvevelFotaListenerMgr", text);
        for (final FotaListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onLog(text);
            }
        }
    }

    void notifyAbnormalDisconnect() {
        // Reported with the None stage, since a dropped connection is not tied to a particular
        // agent command.
        this.notifyError(AgentCommand.None, FotaStatus2.ABNORMALLY_DISCONNECTED);
    }

    public void notifyComplete() {
        for (final FotaListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onComplete();
            }
        }
    }

    public void notifyEvent(final byte motDataRole, final int event) {
        for (final FotaListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onEvent(motDataRole, event);
            }
        }
    }

    /**
     * The same event object is handed to each listener in turn, in the map's iteration order.
     */
    public void notifyEventData(final FotaEvent event) {
        for (final FotaListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onEventData(event);
            }
        }
    }

    public void notifyText(final String msg) {
        for (final FotaListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onText(msg);
            }
        }
    }

    public void notifyReset() {
        for (final FotaListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onReset();
            }
        }
    }

    /**
     * Like notifyEventData, the single result instance reaches every listener unchanged by this
     * class.
     */
    public void notifyResult(final FotaEvent2 result) {
        for (final FotaListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onResult(result);
            }
        }
    }

    /**
     * Arguments pass straight through; this manager neither checks the address nor logs the
     * packet.
     */
    public void notifyPacket(final byte roleCode, final String addr, final int length) {
        for (final FotaListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onPacket(roleCode, addr, length);
            }
        }
    }

    public void notifyResponse(final byte status, final String message) {
        for (final FotaListener listener : this.listeners.values()) {
            if (listener != null) {
                listener.onResponse(status, message);
            }
        }
    }
}
