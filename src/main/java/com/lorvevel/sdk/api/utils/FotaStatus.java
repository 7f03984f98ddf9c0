/*
 * Maps the error codes of the FOTA stacks onto SDK failures through getEnum, while the state
 * constants, built without a code, carry -1 so that no lookup ever returns them.
 */
package com.lorvevel.sdk.api.utils;

/**
 * State of a firmware update as the FOTA controls report it. The STATUS_ values are the states of
 * a running update. The others are failures; their codes are the error ordinals that the FOTA
 * stacks report (app.fota.FotaStatus2, app.fota3.FotaStatus2), e.g. 5 battery low, 9 cancelled by
 * the user.
 */
public enum FotaStatus {

    STATUS_UNKNOWN,
    STATUS_STARTED,
    STATUS_REBOOT,
    STATUS_AUTO_REBOOT,
    STATUS_SUCCEED,
    STATUS_READY_TO_UPDATE_FILESYSTEM,

    EXCEPTION(1),
    BATTERY_LOW(5),
    FOTA_BIN_FILE_NOT_FOUND(7),
    USER_CANCELED(9),
    FOTA_START_FAIL(30);

    /** Code of the states, which no stack reports as an error. */
    private static final int NO_CODE = -1;

    private final int code;

    FotaStatus() {
        this(NO_CODE);
    }

    FotaStatus(int code) {
        this.code = code;
    }

    /**
     * The failure for an error code of a FOTA stack; a code without a constant of its own is an
     * EXCEPTION.
     */
    public static FotaStatus getEnum(int code) {
        // getEnum(5) returns BATTERY_LOW; getEnum(2) finds no match and returns EXCEPTION;
        // getEnum(-1) also returns EXCEPTION, because the NO_CODE test keeps the states from
        // matching.
        for (FotaStatus status : values()) {
            if (status.code == code && code != NO_CODE) {
                return status;
            }
        }
        return EXCEPTION;
    }
}
