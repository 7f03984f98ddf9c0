/*
 * Two fixed ids, read back through getValue, that label which data notification a payload came
 * with; the values are explicit, so reordering the constants does not change them.
 */
package com.lorvevel.sdk.api.utils;

/**
 * Module ids of the data notifications (0x2C86) that the AB1562 MMI manager passes on with their
 * payload. The files give no number for them, so they take the first ids.
 */
public enum LorvevelDeviceOperationNotifyType {

    NOTIFY_PAIRING_MODE_STATE(1),
    NOTIFY_DEVICE_LINK_STATUS(2);

    private final int value;

    LorvevelDeviceOperationNotifyType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
