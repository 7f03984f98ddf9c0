/*
 * Keeps profile listeners keyed by a caller-chosen id and passes each connection event to every
 * registered listener. All methods take this object's monitor, so adding, clearing and dispatching
 * never interleave. Each callback runs on the caller's thread while that monitor is held.
 */
package app.spp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class ListenerRegistry {

    /**
     * Iteration order follows the concurrent map, not the order in which listeners were added.
     */
    private ConcurrentHashMap<String, ProfileListener> listeners = new ConcurrentHashMap<>();

    /**
     * Null ids or listeners are dropped silently, and a second listener under an existing id is
     * ignored, so the first registration for an id wins.
     */
    public void addListener(String id, ProfileListener listener) {
        synchronized (this) {
            if (id == null || listener == null) {
                return;
            }

            if (listeners.containsKey(id))
                return;

            listeners.put(id, listener);
        }
    }

    public void clearListeners() {
        synchronized (this) {
            listeners.clear();
        }
    }

    public void notifySocketConnected() {
        synchronized (this) {
            // A listener that throws here stops delivery to the listeners after it, and the
            // exception reaches the caller.
            for (Map.Entry<String, ProfileListener> entry : listeners.entrySet()) {
                entry.getValue().onSocketConnected();
            }
        }
    }

    public void notifyReceive(byte[] data) {
        synchronized (this) {
            for (Map.Entry<String, ProfileListener> entry : listeners.entrySet()) {
                entry.getValue().onReceive(data);
            }
        }
    }

    public void notifyDisconnected() {
        synchronized (this) {
            for (Map.Entry<String, ProfileListener> entry : listeners.entrySet()) {
                entry.getValue().onDisconnected();
            }
        }
    }

    public void notifyError(int code) {
        synchronized (this) {
            for (Map.Entry<String, ProfileListener> entry : listeners.entrySet()) {
                entry.getValue().onError(code);
            }
        }
    }

    public void notifyInitialized() {
        synchronized (this) {
            for (Map.Entry<String, ProfileListener> entry : listeners.entrySet()) {
                entry.getValue().onInitialized();
            }
        }
    }

    public void notifyConnectable() {
        synchronized (this) {
            for (Map.Entry<String, ProfileListener> entry : listeners.entrySet()) {
                entry.getValue().onConnectable();
            }
        }
    }

    public void notifyStartChecking() {
        synchronized (this) {
            for (Map.Entry<String, ProfileListener> entry : listeners.entrySet()) {
                entry.getValue().onStartChecking();
            }
        }
    }
}
