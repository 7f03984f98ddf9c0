/*
 * Holds ear canal compensation values as plain ints, with one getter and setter for each.
 * setEarCanalCompensationStatus in the device-control interface takes an object of this type.
 */
package com.lorvevel.sdk.api.message;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LorvevelEarCanalCompensationInfo implements Serializable {

    @SerializedName("earCanalCompensationStatus")
    private int earCanalCompensationStatus;
    /**
     * This is an int rather than a boolean, so any value is kept as given; this class checks no
     * range.
     */
    @SerializedName("earCanalCompensationOnOff")
    private int earCanalCompensationOnOff;
    @SerializedName("filter")
    private int filter;
    /**
     * earCanalCompensationFilter and defaultFilter are independent fields: each setter changes
     * only its own value, and like every int field here both start at 0.
     */
    @SerializedName("target_filter")
    private int earCanalCompensationFilter;
    @SerializedName("target_filter")
    private int defaultFilter;

    public int getDefaultFilter() {
        return defaultFilter;
    }

    public int getEarCanalCompensationFilter() {
        return earCanalCompensationFilter;
    }

    public int getEarCanalCompensationOnOff() {
        return earCanalCompensationOnOff;
    }

    public int getEarCanalCompensationStatus() {
        return earCanalCompensationStatus;
    }

    public int getFilter() {
        return filter;
    }

    public void setDefaultFilter(int defaultFilter) {
        this.defaultFilter = defaultFilter;
    }

    public void setEarCanalCompensationFilter(int earCanalCompensationFilter) {
        this.earCanalCompensationFilter = earCanalCompensationFilter;
    }

    public void setEarCanalCompensationOnOff(int earCanalCompensationOnOff) {
        this.earCanalCompensationOnOff = earCanalCompensationOnOff;
    }

    public void setEarCanalCompensationStatus(int earCanalCompensationStatus) {
        this.earCanalCompensationStatus = earCanalCompensationStatus;
    }

    public void setFilter(int filter) {
        this.filter = filter;
    }

}
