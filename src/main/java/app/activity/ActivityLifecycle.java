/*
 * Declares attach and detach callbacks that receive an ActivityBinding, plus release and destroy
 * callbacks.
 */
package app.activity;

public interface ActivityLifecycle {
    void onAttach(ActivityBinding binding);

    void onDetach(ActivityBinding binding);

    void onRelease();

    void onDestroy();
}
