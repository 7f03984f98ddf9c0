/*
 * Holds one queued device request: its flow type, message ID, listener and an optional parameter
 * map. All four are set in a constructor and read only through getters. The manager queues these
 * and execFlow dispatches each one by its type to a control's executeFlow.
 */
package app.lorvevel.control;

import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.utils.LorvevelMessageID;

import java.util.HashMap;

public class FlowRequest {
    private LorvevelSdkManager.FlowType type;
    private LorvevelDeviceListener listener;
    private LorvevelMessageID messageId;
    private HashMap<String, Object> params;

    /**
     * This constructor leaves params null, so whoever reads getParams for a flow built this way
     * must handle null.
     */
    public FlowRequest(LorvevelSdkManager.FlowType type, LorvevelMessageID messageId, LorvevelDeviceListener listener) {
        this.type = type;
        this.messageId = messageId;
        this.listener = listener;
    }

    public FlowRequest(LorvevelSdkManager.FlowType type, LorvevelMessageID messageId, HashMap<String, Object> params, LorvevelDeviceListener listener) {
        this.type = type;
        this.messageId = messageId;
        this.listener = listener;
        this.params = params;
    }

    public LorvevelSdkManager.FlowType getType() {
        return type;
    }

    public LorvevelDeviceListener getListener() {
        return listener;
    }

    public LorvevelMessageID getMessageId() {
        return messageId;
    }

    public HashMap<String, Object> getParams() {
        return params;
    }
}
