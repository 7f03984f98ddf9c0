/*
 * Carries input and output paths, per-side ANC data and offsets, a filter and a status for the ANC
 * user-trigger calls of the device-control interface. Both constructors leave the numeric fields
 * at -1 and the arrays null, so a getter returning -1 or null means that value was never set.
 */
package com.lorvevel.sdk.api.message;

import java.io.Serializable;

public class LorvevelAncUserTriggerSettings implements Serializable {

    private String mInputPath;
    private String mOutputPath;

    public LorvevelAncUserTriggerSettings() {

    }

    /**
     * Sets only the two paths; status, filter, offsets and data keep their defaults.
     */
    public LorvevelAncUserTriggerSettings(String input, String output) {
        this.mInputPath = input;
        this.mOutputPath = output;
    }

    public int getFilter() {
        return filter;
    }

    public String getInputPath() {
        return mInputPath;
    }

    public byte[] getLeftAncData() {
        return leftAncData;
    }

    public int getLeftAncOffset() {
        return leftAncOffset;
    }

    public String getOutputPath() {
        return mOutputPath;
    }

    public byte[] getRightAncData() {
        return rightAncData;
    }

    public int getRightAncOffset() {
        return rightAncOffset;
    }

    public int getStatus() {
        return status;
    }

    public void setFilter(int filter) {
        this.filter = filter;
    }

    public void setInputPath(String mInputPath) {
        this.mInputPath = mInputPath;
    }

    public void setLeftAncData(byte[] leftAncData) {
        this.leftAncData = leftAncData;
    }

    public void setLeftAncOffset(int leftAncOffset) {
        this.leftAncOffset = leftAncOffset;
    }

    public void setOutputPath(String mOutputPath) {
        this.mOutputPath = mOutputPath;
    }

    public void setRightAncData(byte[] rightAncData) {
        this.rightAncData = rightAncData;
    }

    public void setRightAncOffset(int rightAncOffset) {
        this.rightAncOffset = rightAncOffset;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * These fields are declared after the accessors, but their initializers still run before any
     * constructor body.
     */
    private int status = -1;
    private int filter = -1;

    private int leftAncOffset = -1;
    private int rightAncOffset = -1;
    private byte[] leftAncData = null;
    private byte[] rightAncData = null;
    private int leftWearingStatus = -1;
    private int rightWearingStatus = -1;

}
