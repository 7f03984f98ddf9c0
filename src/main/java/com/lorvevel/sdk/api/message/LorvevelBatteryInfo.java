/*
 * A serializable holder of three battery levels, each set on its own.
 */
package com.lorvevel.sdk.api.message;

import java.io.Serializable;

/**
 * Battery levels of the master (agent), the slave (partner) and the charging box; -1 marks a level
 * that was not reported.
 */
public class LorvevelBatteryInfo implements Serializable {

    /**
     * The setters store the given value as is, so a level reads -1 only while its setter has not
     * been called.
     */
    private int masterLevel = -1;
    private int slaveLevel = -1;
    private int boxLevel = -1;

    public int getMasterLevel() {
        return masterLevel;
    }

    public void setMasterLevel(int masterLevel) {
        this.masterLevel = masterLevel;
    }

    public int getSlaveLevel() {
        return slaveLevel;
    }

    public void setSlaveLevel(int slaveLevel) {
        this.slaveLevel = slaveLevel;
    }

    public int getBoxLevel() {
        return boxLevel;
    }

    public void setBoxLevel(int boxLevel) {
        this.boxLevel = boxLevel;
    }
}
