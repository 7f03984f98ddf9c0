/*
 * Keeps data listeners in a concurrent map keyed by identity and fans events out to them.
 * Registration and removal run under the manager's own lock and reject a null identity, a null
 * listener, a duplicate identity or an unknown one. Received packets go to listeners until one
 * returns true, while schedule timeouts go to every listener.
 */
package lorvevel.host;

import com.lorvevel.liblogger.LorvevelLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class HostDataListenerMgr {
    private LorvevelLogger logger;

    private ConcurrentHashMap<String, HostDataListener> listeners;

    public HostDataListenerMgr() {
        logger = LorvevelLogger.getInstance();
        listeners = new ConcurrentHashMap<>();
    }

    /**
     * A second listener under an existing identity is refused, and the first one is kept.
     */
    public boolean addListener(String identity, HostDataListener listener) {
        synchronized (this) {
            if (identity == null || listener == null) return false;
            if (listeners.containsKey(identity)) return false;

            listeners.put(identity, listener);
            logger.d("HostDataListenerMgr", "state = Listener added: " + identity);
            return true;
        }
    }

    public boolean clearListeners() {
        logger.d("HostDataListenerMgr", "function = clearAllListener()");
        synchronized (this) {
            listeners.clear();
            return true;
        }
    }

    /**
     * Not locked, so it can run alongside add or remove. Map iteration order is unspecified, so
     * which listener claims a packet first does not follow registration order. An exception from a
     * listener ends the dispatch for that packet.
     */
    public void dispatchPacket(byte[] packet) {
        try {
            for (Map.Entry<String, HostDataListener> entry : listeners.entrySet()) {
                boolean result = entry.getValue().onHostPacketReceived(packet);
                if (result) break;
            }
        } catch (Exception e) {
            logger.e(e);
        }
    }

    /**
     * Unlike dispatchPacket, this does not catch listener exceptions, so they propagate to the
     * caller.
     */
    public void dispatchScheduleTimeout(TxScheduler.TxData packet) {
        logger.d("HostDataListenerMgr", "function = onHostScheduleTimeout()");
        synchronized (this) {
            for (Map.Entry<String, HostDataListener> entry : listeners.entrySet()) {
                entry.getValue().onHostScheduleTimeout(packet);
            }
        }
    }

    public boolean removeListener(String identifier) {
        synchronized (this) {
            if (identifier == null) return false;
            if (!listeners.containsKey(identifier)) return false;

            listeners.remove(identifier);
            logger.d("HostDataListenerMgr", "state = Listener removed: " + identifier);
            return true;
        }
    }

    public void setLogger(LorvevelLogger logger) {
        this.logger = logger;
    }
}
