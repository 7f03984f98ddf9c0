/*
 * Fixes the id to ANC_STATUS and stores the settings list as the content. getMsgContent is not
 * overridden, so readers cast the Object.
 */
package com.lorvevel.sdk.api.message;

import com.lorvevel.sdk.api.utils.LorvevelMessageID;

import java.util.LinkedList;

/**
 * ANC status message: the ANC settings of the device.
 */
public class LorvevelAncStatusMsg extends LorvevelBaseMsg {

    public LorvevelAncStatusMsg(LinkedList<LorvevelAncSettings> settings) {
        super();
        setMessageId(LorvevelMessageID.ANC_STATUS);
        setMsgContent(settings);
    }
}
