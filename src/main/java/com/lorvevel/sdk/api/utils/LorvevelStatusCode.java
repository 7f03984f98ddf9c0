/*
 * Each code carries a fixed human-readable description returned by getDescription; NOT_SUPPORTED
 * gives "Not Support", STATUS_TIMEOUT gives "Timeout", and the text never changes at run time.
 */
package com.lorvevel.sdk.api.utils;

/**
 * Result code handed to every {@link com.lorvevel.sdk.api.control.LorvevelDeviceListener} callback.
 */
public enum LorvevelStatusCode {

    STATUS_SUCCESS("Success"),
    STATUS_FAIL("Fail"),
    STATUS_CANCEL("Cancel"),
    STATUS_TIMEOUT("Timeout"),
    /** The connected chip's control does not support the call. */
    NOT_SUPPORTED("Not Support");

    private final String description;

    LorvevelStatusCode(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
