/*
 * Each constant holds one bit, so BLE | SPP gives 0x03, and a mask test such as (flags & 0x02) !=
 * 0 finds SPP.
 */
package com.lorvevel.sdk.api.utils;

/**
 * Link a device is reached over. The values are bit flags, so several protocols can be OR-ed into
 * one int.
 */
public enum ConnectionProtocol {

    PROTOCOL_BLE(0x01),
    PROTOCOL_SPP(0x02);

    private final int value;

    ConnectionProtocol(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
