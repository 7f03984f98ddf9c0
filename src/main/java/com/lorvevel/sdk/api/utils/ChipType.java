/*
 * Each chip variant, including its DUAL and V3 forms, is a separate constant, so code matching by
 * getName must compare the whole text; UNKNOWN comes first, with ordinal 0.
 */
package com.lorvevel.sdk.api.utils;

/**
 * Chip family of the connected device, set by the connector from the chip name it reads.
 */
public enum ChipType {

    UNKNOWN,
    AB155x,
    AB1562,
    AB1562E,
    AB1568,
    AB1568_V3,
    AB1565_DUAL,
    AB1565_DUAL_V3,
    AB1568_DUAL,
    AB1568_DUAL_V3,
    AB158x,
    AB158x_DUAL,
    AB157x,
    AB157x_DUAL;

    /**
     * The constant's own text, e.g. "AB158x_DUAL"; the common and PEQ managers compare it with
     * these names.
     */
    public String getName() {
        return name();
    }
}
