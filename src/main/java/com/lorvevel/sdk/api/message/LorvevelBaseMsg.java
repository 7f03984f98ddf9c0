/*
 * A plain holder that subclasses fill in their constructors by calling setMessageId and
 * setMsgContent.
 */
package com.lorvevel.sdk.api.message;

import com.lorvevel.sdk.api.utils.LorvevelMessageID;

/**
 * One result or push for a {@link com.lorvevel.sdk.api.control.LorvevelDeviceListener}: the id
 * tells what the content is; isPush marks an update the device sent on its own.
 */
public class LorvevelBaseMsg {

    private LorvevelMessageID msgID;
    /**
     * Typed as Object; subclasses such as LorvevelDeviceInfoMsg narrow it with a cast in an
     * overriding getter.
     */
    private Object msgContent;
    /**
     * False by default, so a message counts as a reply until setPush(true) is called.
     */
    private boolean push;

    public LorvevelMessageID getMsgID() {
        return msgID;
    }

    public void setMessageId(LorvevelMessageID msgID) {
        this.msgID = msgID;
    }

    public Object getMsgContent() {
        return msgContent;
    }

    public void setMsgContent(Object msgContent) {
        this.msgContent = msgContent;
    }

    public boolean isPush() {
        return push;
    }

    public void setPush(boolean push) {
        this.push = push;
    }
}
