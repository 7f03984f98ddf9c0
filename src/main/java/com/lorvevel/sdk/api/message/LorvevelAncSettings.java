/*
 * Carries ANC settings between an app and the device-control layer: a mode, a generic gain and
 * filter, separate ANC and pass-through gains, a pass-through filter index, raw bytes and a save
 * flag. Each getter and setter pairs with its own field, except the pass-through filter pair,
 * which uses lorvevelFilterIndex. queryGain picks one of the two stored gains from a UI_ANC_FILTER
 * ordinal, so the enum's order is part of its logic.
 */
package com.lorvevel.sdk.api.message;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LorvevelAncSettings implements Serializable {

    private byte[] ancData;
    /**
     * Only gain, filter and ancMode carry Gson annotations; Gson writes the other fields under
     * their Java names.
     */
    @SerializedName("gain")
    private double gain;
    private double ancGain;
    private double passthruGain;
    @SerializedName("filter")
    private int filter;
    private int lorvevelFilterIndex;
    @SerializedName("ancMode")
    private int ancMode = 0;
    private boolean saveOrNot;

    public byte[] getAncData() {
        return ancData;
    }

    public double getAncGain() {
        return ancGain;
    }

    public int getAncMode() {
        return ancMode;
    }

    /**
     * Returns lorvevelFilterIndex, the value stored by setAncPassthruFilter, not the filter field.
     */
    public int getAncPassthruFilter() {
        return lorvevelFilterIndex;
    }

    public int getFilter() {
        return this.filter;
    }

    public double getGain() {
        return this.gain;
    }

    public double getPassthruGain() {
        return passthruGain;
    }

    public boolean getSaveOrNot() {
        return saveOrNot;
    }

    /**
     * The parameter shadows the field of the same name, so the stored index plays no part here.
     * Ordinals 1 to 3 and 7 (ANC1 to ANC3 and ANC4) return ancGain, and 4 to 6 (PassThrough1 to
     * PassThrough3) return passthruGain. OFF, the hybrid values 8 to 10 and any other number
     * return 0. For example, queryGain(5) returns passthruGain.
     */
    public double queryGain(int lorvevelFilterIndex)
    {
        double gain = 0;

        if(lorvevelFilterIndex == UI_ANC_FILTER.ANC1.ordinal() || lorvevelFilterIndex == UI_ANC_FILTER.ANC2.ordinal() || lorvevelFilterIndex == UI_ANC_FILTER.ANC3.ordinal() || lorvevelFilterIndex == UI_ANC_FILTER.ANC4.ordinal())
        {
            gain = ancGain;
        }
        else if(lorvevelFilterIndex == UI_ANC_FILTER.PassThrough1.ordinal() || lorvevelFilterIndex == UI_ANC_FILTER.PassThrough2.ordinal() || lorvevelFilterIndex == UI_ANC_FILTER.PassThrough3.ordinal())
        {
            gain = passthruGain;
        }

        return gain;
    }

    public void setAncData(byte[] ancData) {
        this.ancData = ancData;
    }

    public void setAncGain(double ancGain) {
        this.ancGain = ancGain;
    }

    public void setAncMode(int ancMode) {
        this.ancMode = ancMode;
    }

    public void setAncPassthruFilter(int filter) {
        this.lorvevelFilterIndex = filter;
    }

    public void setFilter(int filter) {
        this.filter = filter;
    }

    public void setGain(double gain) {
        this.gain = gain;
    }

    public void setPassthruGain(double passthruGain) {
        this.passthruGain = passthruGain;
    }

    public void setSaveOrNot(boolean saveOrNot) {
        this.saveOrNot = saveOrNot;
    }

    public enum UI_ANC_FILTER {
        OFF,
        ANC1,
        ANC2,
        ANC3,
        PassThrough1,
        PassThrough2,
        PassThrough3,
        ANC4,
        HybridPassThrough1,
        HybridPassThrough2,
        HybridPassThrough3;
    }

}
