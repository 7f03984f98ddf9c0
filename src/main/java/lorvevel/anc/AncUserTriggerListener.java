/*
 * Declares the callbacks that AncListenerManager fires at each registered listener. The three
 * stage and timeout callbacks are abstract. Every other callback has a default that passes its
 * arguments unchanged to a second method whose default is empty, so an implementer overrides only
 * what it needs.
 */
package lorvevel.anc;

import anc.data.AncDeviceData;

import app.frame.AncParamSet;

/**
 * Hears an AncManager and its stages (through AncListenerManager). The controls name the callbacks
 * in two ways, so each has both names: AncListenerManager calls the first name (onModeChanged,
 * onGainChanged, ...), whose default passes the call on to the second (onByteEvent, onByteShort,
 * ...); a listener overrides whichever name it uses.
 */
public interface AncUserTriggerListener {

    /**
     * A stage ended with success; the stage's name.
     */
    void OnRespSuccess(String stageName);

    /**
     * The queue stopped on a failed stage; the stage's name.
     */
    void onStopped(String stageName);

    /**
     * Abstract like the two stage callbacks above, so every listener must handle a reply that
     * never came.
     */
    void onResponseTimeout();

    /**
     * ANC turned on (0x0E06); the reply's status.
     */
    default void onModeChanged(byte status) {
        // Overriding this first name cuts the chain, so onByteEvent is then never reached through
        // this path.
        onByteEvent(status);
    }

    /**
     * The ANC module's status (0x0901): the current filter and its gain.
     */
    default void onGainChanged(byte filter, short gain) {
        onByteShort(filter, gain);
    }

    /**
     * Ear-canal compensation: its status, its filter and the default filter.
     */
    default void onAncStateChanged(byte status, byte filter, byte defaultFilter) {
        notifyEarCanalCompensationStatus(status, filter, defaultFilter);
    }

    /**
     * The result of an adaptive-ANC user-trigger run.
     */
    default void onParamSetChanged(AncParamSet result) {
        notifyAncUserTriggerStatus(result);
    }

    default void onEnvironmentDetectionInfo(AncDeviceData data) {
        notifyEnvironmentDetectionInfo(data);
    }

    /**
     * Environment detection: the reply's status and whether detection is on.
     */
    default void onEnvironmentDetectionStatus(byte status, byte enable) {
        notifyEnvironmentDetectionStatus(status, enable);
    }

    /**
     * Device data of a notify module (300: environment detection info, an AncDeviceData).
     */
    default void onDataChanged(int moduleId, Object data) {
        // data is passed through as the manager received it, so an override must cast it according
        // to moduleId.
        onUpdateDeviceData(moduleId, data);
    }

    /**
     * A message from the user-trigger run.
     */
    default void onEnvironmentMessage(String message) {
    }

    /**
     * These second names all have empty defaults, so an event that a listener overrides under
     * neither name is dropped.
     */
    default void onByteEvent(byte status) {
    }

    default void onByteShort(byte filter, short gain) {
    }

    default void notifyEarCanalCompensationStatus(byte status, byte filter, byte defaultFilter) {
    }

    default void notifyAncUserTriggerStatus(AncParamSet result) {
    }

    default void notifyEnvironmentDetectionInfo(AncDeviceData data) {
    }

    default void notifyEnvironmentDetectionStatus(byte status, byte enable) {
    }

    default void onUpdateDeviceData(int moduleId, Object data) {
    }
}
