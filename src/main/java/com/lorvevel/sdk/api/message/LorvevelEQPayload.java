/*
 * A serializable bean in which every field has a plain getter and setter with no checks. Numbers
 * start at 0, and the list and array start at null. The nested EQIDParam holds one band the same
 * way. The list and array are stored by reference, not copied.
 */
package com.lorvevel.sdk.api.message;

import java.io.Serializable;
import java.util.List;

/**
 * Content of one EQ set: its IIR bands, how many of them are in use, the gains, its index and the
 * sample rates it applies to.
 */
public class LorvevelEQPayload implements Serializable {

    /**
     * For the payload to serialize, the List given here must be a serializable implementation, as
     * ArrayList is.
     */
    private List<EQIDParam> iirParams;
    /**
     * Stored apart from iirParams; nothing here ties it to the list's size.
     */
    private int bandCount;
    private float leftGain;
    private float rightGain;
    private int index;
    /**
     * An array, while sampleRate is a single int; no method here relates the two.
     */
    private int[] allSampleRates;
    private int sampleRate;
    private int calibration;

    public List<EQIDParam> getIirParams() {
        return iirParams;
    }

    public void setIirParams(List<EQIDParam> iirParams) {
        this.iirParams = iirParams;
    }

    public int getBandCount() {
        return bandCount;
    }

    public void setBandCount(int bandCount) {
        this.bandCount = bandCount;
    }

    public float getLeftGain() {
        return leftGain;
    }

    public void setLeftGain(float leftGain) {
        this.leftGain = leftGain;
    }

    public float getRightGain() {
        return rightGain;
    }

    public void setRightGain(float rightGain) {
        this.rightGain = rightGain;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int[] getAllSampleRates() {
        return allSampleRates;
    }

    public void setAllSampleRates(int[] allSampleRates) {
        // The caller's array is kept, so changes made to it after this call show through the
        // getter.
        this.allSampleRates = allSampleRates;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public int getCalibration() {
        return calibration;
    }

    public void setCalibration(int calibration) {
        this.calibration = calibration;
    }

    /**
     * One IIR band: centre frequency, Q, gain and filter type.
     */
    public static class EQIDParam implements Serializable {

        /**
         * Static nested, so a band holds no reference to a payload and serializes on its own. All
         * four fields start at 0.
         */
        private float frequency;
        private float qValue;
        private float gainValue;
        private int bandType;

        public float getFrequency() {
            return frequency;
        }

        public void setFrequency(float frequency) {
            this.frequency = frequency;
        }

        public float getQValue() {
            return qValue;
        }

        public void setQValue(float qValue) {
            this.qValue = qValue;
        }

        public float getGainValue() {
            return gainValue;
        }

        public void setGainValue(float gainValue) {
            this.gainValue = gainValue;
        }

        public int getBandType() {
            return bandType;
        }

        public void setBandType(int bandType) {
            this.bandType = bandType;
        }
    }
}
