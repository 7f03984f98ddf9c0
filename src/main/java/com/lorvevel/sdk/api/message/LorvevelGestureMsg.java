/*
 * Fixes the id to GESTURE_STATUS and stores the given list as the content; unlike the ANC message,
 * it takes any List.
 */
package com.lorvevel.sdk.api.message;

import com.lorvevel.sdk.api.utils.LorvevelMessageID;

import java.util.List;

/**
 * Gesture status message: the gesture-to-action pairs of the device.
 */
public class LorvevelGestureMsg extends LorvevelBaseMsg {

    public LorvevelGestureMsg(List<LorvevelGestureSettings> gestures) {
        super();
        setMessageId(LorvevelMessageID.GESTURE_STATUS);
        setMsgContent(gestures);
    }
}
