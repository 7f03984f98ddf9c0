/*
 * Fixes the id to FIND_ME_STATUS and stores the info object as the content.
 */
package com.lorvevel.sdk.api.message;

import com.lorvevel.sdk.api.utils.LorvevelMessageID;

/**
 * Find-my-buds status message.
 */
public class LorvevelMyBudsMsg extends LorvevelBaseMsg {

    public LorvevelMyBudsMsg(LorvevelMyBudsInfo info) {
        super();
        setMessageId(LorvevelMessageID.FIND_ME_STATUS);
        setMsgContent(info);
    }
}
