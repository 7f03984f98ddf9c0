package app.listener2;

/**
 * StageCallback:
 * Callback notified with a tag on start and stop events.
 */
public interface StageCallback {
    /**
     * Receives the tag of the stage that started.
     */
    void onStarted(String tag);

    void onStopped(String tag);
}
