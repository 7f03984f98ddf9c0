/*
 * Declares only adding and removing a global listener. Both take the same LorvevelDeviceListener
 * type, so one object is registered and later unregistered.
 */
package com.lorvevel.sdk.api.control;

/**
 * Base of the SDK's controls: a global listener hears every result and push of every control.
 */
public interface LorvevelBaseControl {

    void registerGlobalListener(LorvevelDeviceListener deviceListener);

    void unregisterGlobalListener(LorvevelDeviceListener deviceListener);
}
