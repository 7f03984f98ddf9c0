/*
 * Fixed ids looked up through getValue; because the ranges are offset, NOTIFY_TOUCH_STATE (8) and
 * NOTIFY_ADVANCED_PASSTHROUGH (208) both carry module 8 without colliding.
 */
package com.lorvevel.sdk.api.utils;

/**
 * Module ids of the status notifications that the MMI managers pass to the device controls.
 * ANC is module 5 of the status command 0x0901; the AB1568/AB158x managers add 200 to the module
 * of their app notify 0x2C82 (advanced passthrough is module 8 there); environment detection info
 * comes as 300 from the ANC manager. The files give no module for the battery, AWS and touch
 * notifications, so those take free ids.
 */
public enum LorvevelNotifyModuleId {

    NOTIFY_AGENT_BATTERY(1),
    NOTIFY_PARTNER_BATTERY(2),
    NOTIFY_BOX_BATTERY(3),
    NOTIFY_AWS_STATE(4),
    NOTIFY_ANC_STATUS(5),
    NOTIFY_TOUCH_STATE(8),
    /**
     * Evaluates to 208 at compile time: the 200 offset plus module 8.
     */
    NOTIFY_ADVANCED_PASSTHROUGH(200 + 8),
    NOTIFY_ENVIRONMENT_DETECTION_INFO(300);

    private final int value;

    LorvevelNotifyModuleId(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
