/*
 * Mutable holder of one custom PEQ setting's UI ext data, filled field by field through the
 * setters and serialised by toBytes; this class does no parsing back.
 */
package peqdata;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The UI ext data of a custom PEQ setting, stored in 18 bytes (little-endian): category id (4),
 * index (4), sample rate or mask of SampleRate ordinals (4), band count (2), left gain x 100 (4).
 */
public class PeqUiExtData {
    private int categoryId;
    private int index;
    private int sampleRate;
    /**
     * Held as a short, so it takes 2 bytes in toBytes.
     */
    private short bandCount;
    private float leftGain;

    public void setValue1(int value) {
        categoryId = value;
    }

    public void setValue2(int value) {
        index = value;
    }

    public void setValue3(int value) {
        sampleRate = value;
    }

    public void setValue4(short value) {
        bandCount = value;
    }

    public void setValue5(float value) {
        leftGain = value;
    }

    /**
     * Each named setter forwards to a numbered one, except setLeftGain, which writes its field
     * directly; both routes end in the same fields.
     */
    public void setCategoryId(int categoryId) {
        setValue1(categoryId);
    }

    public void setIndex(int index) {
        setValue2(index);
    }

    public void setSampleRates(int sampleRates) {
        setValue3(sampleRates);
    }

    public void setBandCount(short bandCount) {
        setValue4(bandCount);
    }

    public void setLeftGain(float leftGain) {
        this.leftGain = leftGain;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public int getIndex() {
        return index;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public short getBandCount() {
        return bandCount;
    }

    public float getLeftGain() {
        return leftGain;
    }

    public byte[] toBytes() {
        // The sizes add up to 18: 4+4+4+2+4. The gain is scaled by 100 and rounded to an int, so
        // 1.5 dB becomes 150 and -3.456 dB becomes -346, and anything finer than hundredths is
        // lost.
        return ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN).putInt(categoryId).putInt(index)
                .putInt(sampleRate).putShort(bandCount).putInt(Math.round(leftGain * 100)).array();
    }
}
