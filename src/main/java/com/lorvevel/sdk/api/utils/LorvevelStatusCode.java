package com.lorvevel.sdk.api.utils;

/**
 * Result code handed to every {@link com.lorvevel.sdk.api.control.LorvevelDeviceListener} callback.
 */
public enum LorvevelStatusCode {

    STATUS_SUCCESS("Success"),
    STATUS_FAIL("Fail"),
    STATUS_CANCEL("Cancel"),
    STATUS_TIMEOUT("Timeout");

    private final String description;

    LorvevelStatusCode(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
