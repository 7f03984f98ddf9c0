/*
 * A serializable bean with one int per earbud. Both start at 0, and the setters store the given
 * value as is.
 */
package com.lorvevel.sdk.api.message;

import java.io.Serializable;

/**
 * Sealing of each earbud in the ear, as the device reports it.
 */
public class LorvevelSealingInfo implements Serializable {

    private int leftSealing;
    private int rightSealing;

    public int getLeftSealing() {
        return leftSealing;
    }

    public void setLeftSealing(int leftSealing) {
        this.leftSealing = leftSealing;
    }

    public int getRightSealing() {
        return rightSealing;
    }

    public void setRightSealing(int rightSealing) {
        this.rightSealing = rightSealing;
    }
}
