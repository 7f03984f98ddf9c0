/*
 * Keeps listeners for host lifecycle events, each under a unique string key, and sends one event
 * to every registered listener. All adds, removes, clears and notifications run inside
 * synchronized(this), so a notification pass never overlaps a change made by another thread. A
 * listener may still add or remove during its own callback, because the monitor is reentrant and
 * the map's iterators tolerate concurrent change. Callbacks run on the notifying thread while the
 * monitor is held.
 */
package lorvevel.host;

import com.lorvevel.liblogger.LorvevelLogger;

import java.util.Iterator;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

class HostStateListenerMgr {

	// Debug
    private LorvevelLogger logger = LorvevelLogger.getInstance();

	/**
	 * ConcurrentHashMap keeps no ordering, so listeners are not notified in registration order.
	 */
	private ConcurrentHashMap<String, HostStateListener> listeners = 
	    new ConcurrentHashMap<>();
	
	public boolean addListener(String aKey, HostStateListener aListener) {
		synchronized (this) {
			if (aKey == null || aListener == null) {
				return false;
			}
			
			// A duplicate key is refused rather than replacing the earlier listener, so the first
			// registration under a key stays until it is removed.
			if (listeners.containsKey(aKey)) {
				return false;
			}
			
			listeners.put(aKey, aListener);
            logger.d("HostStateListenerMgr", "state = Listener added: " + aKey);
	        
	        return true;
        }
	}
	
	public boolean clearAllListeners(){
        logger.d("HostStateListenerMgr", "function = clearAllListener()");
		synchronized (this) {
			listeners.clear();    
			return true;
        }
	}
	
	public void notifyConnected(){
        logger.d("HostStateListenerMgr", "function = onHostConnected()");
		synchronized (this) {
			// An exception thrown by one listener leaves this loop, so later listeners miss the
			// event; the same holds for every notify method.
			Iterator<Entry<String, HostStateListener>> iter = listeners.entrySet().iterator();
			while (iter.hasNext()) {
				Entry<String, HostStateListener> entry = iter.next();
				HostStateListener listener = entry.getValue();
				listener.onHostConnected();
			}
        }
	}
	
	public void notifyDisconnected(){
        logger.d("HostStateListenerMgr", "function = onHostDisconnected()");
		synchronized (this) {
			Iterator<Entry<String, HostStateListener>> iter = listeners.entrySet().iterator();
			while (iter.hasNext()) {
				Entry<String, HostStateListener> entry = iter.next();
				HostStateListener listener = entry.getValue();
				listener.onHostDisconnected();
			}
        }
	}
	
	public void notifyError(int aErrCode){
        logger.d("HostStateListenerMgr", "function = onHostError: " + aErrCode);
		synchronized (this) {
			Iterator<Entry<String, HostStateListener>> iter = listeners.entrySet().iterator();
			while (iter.hasNext()) {
				Entry<String, HostStateListener> entry = iter.next();
				HostStateListener listener = entry.getValue();
				listener.onHostError(aErrCode);
			}
        }
	}
	
	public void notifyInitialized(){
        logger.d("HostStateListenerMgr", "function = onHostInitialized()");
		synchronized (this) {
			Iterator<Entry<String, HostStateListener>> iter = listeners.entrySet().iterator();
			while (iter.hasNext()) {
				Entry<String, HostStateListener> entry = iter.next();
				HostStateListener listener = entry.getValue();
				listener.onHostInitialized();
			}
        }
	}

	public void notifyWaitingConnectable(){
        logger.d("HostStateListenerMgr", "function = onHostWaitingConnectable()");
		synchronized (this) {
			Iterator<Entry<String, HostStateListener>> iter = listeners.entrySet().iterator();
			while (iter.hasNext()) {
				Entry<String, HostStateListener> entry = iter.next();
				HostStateListener listener = entry.getValue();
				listener.onHostWaitingConnectable();
			}
        }
	}

	public boolean removeListener(String aKey) {
		synchronized (this) {
			if (aKey == null){
				return false;
			}
			
			// Returns false for a key that was never added or was already removed, so a caller can
			// tell an actual removal apart.
			if (!listeners.containsKey(aKey)){
				return false;
			}
			
			listeners.remove(aKey);
            logger.d("HostStateListenerMgr", "state = Listener removed: " + aKey);
			
			return true;			
        }
	}

    public void setLogger(LorvevelLogger logger) {
        this.logger = logger;
    }
}
