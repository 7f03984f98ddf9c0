/*
 * Fixes the id to FOTA_STATUS and stores the LorvevelOTAInfo as the content, typed as Object.
 */
package com.lorvevel.sdk.api.message;

import com.lorvevel.sdk.api.utils.LorvevelMessageID;

/**
 * Status message of the running firmware update.
 */
public class LorvevelOTAInfoMsg extends LorvevelBaseMsg {

    public LorvevelOTAInfoMsg(LorvevelOTAInfo info) {
        super();
        setMessageId(LorvevelMessageID.FOTA_STATUS);
        setMsgContent(info);
    }
}
