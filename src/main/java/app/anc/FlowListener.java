/*
 * Listener interface; onProgress has an empty default, so an implementer must supply only onResult
 * and onError.
 */
package app.anc;

import app.frame.AncParamSet;

/**
 * Hears an AncUserTriggerStateMachine: its progress messages, and its result when the run ends.
 */
public interface FlowListener {
    void onResult(AncParamSet result);

    void onError(String message);

    default void onProgress(String message) {
    }
}
