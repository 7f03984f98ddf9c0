package app.listener;

/**
 * Both callbacks receive the tag the caller used to identify the task.
 */
public interface StopListener {
    void onStarted(String tag);
    void onStopped(String tag);
}
