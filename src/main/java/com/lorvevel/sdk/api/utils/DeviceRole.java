/*
 * Plain constants with no value or code of their own, so only their names and order matter.
 */
package com.lorvevel.sdk.api.utils;

/**
 * Role of an {@link com.lorvevel.sdk.api.device.LorvevelDevice}: a device alone, or the master or
 * the slave of a TWS pair.
 */
public enum DeviceRole {

    MASTER,
    TWS_MASTER,
    TWS_SLAVE
}
