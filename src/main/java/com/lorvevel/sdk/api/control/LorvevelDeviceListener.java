/*
 * Both callbacks carry a status code with the message, and the message's id tells which content it
 * holds.
 */
package com.lorvevel.sdk.api.control;

import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;

/**
 * Receives the results of the SDK's requests: onRead for a value read from the device, onChanged
 * for a value set on it or pushed by it.
 */
public interface LorvevelDeviceListener {

    void onRead(LorvevelStatusCode code, LorvevelBaseMsg msg);

    void onChanged(LorvevelStatusCode code, LorvevelBaseMsg msg);
}
