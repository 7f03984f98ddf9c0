package app.listener;

/**
 * Each callback receives the tag the caller used to identify the task.
 */
public interface StopListener {
    void onStarted(String tag);
    void onStopped(String tag);
    void onRspTimeout(String tag);
}
