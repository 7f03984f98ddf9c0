/*
 * The constants are kept in alphabetical order and have no fields, so each one is identified by
 * its name alone; getCmdName exposes that name for logging, which means renaming a constant also
 * changes the log text.
 */
package com.lorvevel.sdk.api.utils;

/**
 * Tells what a {@link com.lorvevel.sdk.api.message.LorvevelBaseMsg} carries. The ids travel only
 * inside the SDK and carry no wire number.
 */
public enum LorvevelMessageID {

    ADVANCED_PASSTHROUGH_STATUS,
    ANC_STATUS,
    ANC_USER_TRIGGER_STATUS,
    AUTO_PAUSE,
    AUTO_POWER_OFF,
    AVAILABLE_DST_ID,
    BATTERY_STATUS,
    DEVICE_INFO,
    DEVICE_NAME,
    DEVICE_TYPE,
    EAR_CANAL_COMPENSATION_STATUS,
    ENVIRONMENT_DETECTION_INFO,
    ENVIRONMENT_DETECTION_STATUS,
    FIND_ME_STATUS,
    FOTA_STATUS,
    GESTURE_STATUS,
    GET_CHIP_SETTING,
    LINK_DEVICE_STATUS,
    LINK_HISTORY,
    MULTI_AI_STATUS,
    NVDM_VERSION,
    PAIRING_MODE_STATE,
    PEQ_INFO,
    REPLACE_EQ_STATUS,
    RESET_EQ_STATUS,
    RUNNING_PEQ_STATUS,
    SDK_INFO,
    SEALING_STATUS,
    SEND_CUSTOM_CMD,
    SHARE_MODE_STATE,
    SIDETONE_STATUS,
    SMART_SWITCH_STATUS,
    TOUCH_STATUS,
    TWS_STATUS;

    /**
     * The name the logs print for this id: the constant's own text.
     */
    public String getCmdName() {
        // name() is final in Enum, so this always matches the declared constant, e.g.
        // "FOTA_STATUS".
        return name();
    }
}
