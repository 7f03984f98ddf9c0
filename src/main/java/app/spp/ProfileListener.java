/*
 * Callbacks through which connection, data, error and connectable events reach subscribers.
 */
package app.spp;

public interface ProfileListener {
    void onSocketConnected();

    void onReceive(byte[] data);

    void onError(int code);

    void onDisconnected();

    void onInitialized();

    void onConnectable();

    void onStartChecking();
}
