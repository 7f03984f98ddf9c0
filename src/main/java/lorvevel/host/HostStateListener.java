package lorvevel.host;

/**
 * Callbacks are delivered by HostStateListenerMgr while it holds its own monitor, so
 * implementations should return quickly.
 */
public interface HostStateListener {
    void onHostInitialized();

    /**
     * Host is waiting to become connectable.
     */
    void onHostWaitingConnectable();
    
    void onHostConnected();
    
    void onHostDisconnected();

    void onHostError(int aErrCode);
}
