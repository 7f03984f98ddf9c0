package app.lorvevel.connection;

/**
 * Callbacks raised by LorvevelConnector; each may arrive on a Bluetooth callback thread or the
 * state machine thread.
 */
public interface StateMachineListener {
    void onError(int rc);

    void onWaitingReady();


    void onConnected();

    void onDisconnected();

    void onInitialized();

    void onDataReceived(byte[] pkt) ;


    void onMtuChanged(int mtu);
}
