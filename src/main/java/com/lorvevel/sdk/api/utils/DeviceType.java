/*
 * getName returns the constant's text, e.g. "EARBUDS", so renaming a constant changes what callers
 * see.
 */
package com.lorvevel.sdk.api.utils;

/**
 * Form of the connected device: a pair of earbuds or a single headset.
 */
public enum DeviceType {

    UNKNOWN,
    EARBUDS,
    HEADSET;

    public String getName() {
        return name();
    }
}
