/*
 * A serializable bean of two ints, both 0 until their setters are called; the setters store the
 * given values as they are.
 */
package com.lorvevel.sdk.api.message;

import java.io.Serializable;

/**
 * Find-my-buds state: the channel of the target device and the behavior it was set to.
 */
public class LorvevelMyBudsInfo implements Serializable {

    private int targetDeviceChannel;
    private int behavior;

    public int getTargetDeviceChannel() {
        return targetDeviceChannel;
    }

    public void setTargetDeviceChannel(int targetDeviceChannel) {
        this.targetDeviceChannel = targetDeviceChannel;
    }

    public int getBehavior() {
        return behavior;
    }

    public void setBehavior(int behavior) {
        this.behavior = behavior;
    }
}
