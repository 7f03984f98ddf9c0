/*
 * Fixes the id to DEVICE_INFO and holds the device list, which getMsgContent returns already
 * typed.
 */
package com.lorvevel.sdk.api.message;

import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;

import java.util.LinkedList;

/**
 * Device info message: the agent first, then the partner when there is one.
 */
public class LorvevelDeviceInfoMsg extends LorvevelBaseMsg {

    public LorvevelDeviceInfoMsg(LinkedList<LorvevelDevice> devices) {
        super();
        setMessageId(LorvevelMessageID.DEVICE_INFO);
        setMsgContent(devices);
    }

    @SuppressWarnings("unchecked")
    @Override
    public LinkedList<LorvevelDevice> getMsgContent() {
        // The cast checks only that the content is a LinkedList. It throws ClassCastException if
        // setMsgContent was later given something else.
        return (LinkedList<LorvevelDevice>) super.getMsgContent();
    }
}
