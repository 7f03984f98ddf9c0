/*
 * Both values are final and set only in the constructor, so an instance never changes after it is
 * built.
 */
package com.lorvevel.sdk.api.message;

import java.io.Serializable;

/**
 * Sidetone state: on or off, and its level.
 */
public class LorvevelSidetoneInfo implements Serializable {

    private final boolean on;
    private final short level;

    public LorvevelSidetoneInfo(boolean on, short level) {
        this.on = on;
        this.level = level;
    }

    public boolean isOn() {
        return on;
    }

    public short getLevel() {
        return level;
    }
}
