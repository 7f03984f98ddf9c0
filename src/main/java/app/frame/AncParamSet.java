/*
 * Stores one adaptive-ANC result as plain fields with no checks: setters overwrite freely, and
 * every getter, under its several alias names, reads back one of two threshold-and-data pairs, the
 * status or the ANC index.
 */
package app.frame;

import java.io.Serializable;

/**
 * Every int field starts at -1 and the byte arrays start null, so these values mean "not set".
 * Only some fields have getters; the others are write-only here.
 * The result of an adaptive-ANC run, and the coefficients to write: first is the left earbud,
 * second the right. Callers name the thresholds and coefficients in several ways: first as left,
 * primary or A, second as right, secondary or B; the result is the status, the ANC index the
 * filter.
 */
public class AncParamSet implements Serializable {
    /**
     * The two config strings have no default and stay null until set, and nothing in this class
     * reads them.
     */
    private String firstConfig;
    private String secondConfig;
    private int ancIndex = -1;
    private int firstUuThrd = -1;
    private int secondUuThrd = -1;
    private int status = -1;
    private byte[] firstCoef = null;
    private byte[] secondCoef = null;
    /**
     * Status fields such as firstWearingStatus keep -1 unless their setter runs, and none of them
     * affects what the ANC getters return.
     */
    private int firstWearingStatus = -1;
    private int secondWearingStatus = -1;
    private int firstPzFirStatus = -1;
    private int secondPzFirStatus = -1;
    private int firstPzStatus = -1;
    private int secondPzStatus = -1;
    private int firstSzStatus = -1;
    private int secondSzStatus = -1;
    private int firstMobileStatus = -1;
    private int secondMobileStatus = -1;
    private int firstFfGainStatus = -1;
    private int secondFfGainStatus = -1;

    /**
     * Returns the left threshold stored by setFirstUuThrd or setLeftUnawareThreshold, or -1 if
     * neither was called.
     */
    public int getLeftAncOffset() {
        return firstUuThrd;
    }

    /**
     * Hands back the stored array itself, so writes by the caller show up in this object too; null
     * until a coefficient is set.
     */
    public byte[] getLeftAncData() {
        return firstCoef;
    }

    public int getRightAncOffset() {
        return secondUuThrd;
    }

    public byte[] getRightAncData() {
        return secondCoef;
    }

    public int getStatus() {
        return status;
    }

    /**
     * The filter getter reads ancIndex, which only setAncIndex writes.
     */
    public int getFilter() {
        return ancIndex;
    }

    public void setFirstUuThrd(int firstUuThrd) {
        this.firstUuThrd = firstUuThrd;
    }

    public void setFirstConfig(String firstConfig) {
        this.firstConfig = firstConfig;
    }

    public void setFirstCoef(byte[] firstCoef) {
        this.firstCoef = firstCoef;
    }

    public void setSecondUuThrd(int secondUuThrd) {
        this.secondUuThrd = secondUuThrd;
    }

    public void setFirstWearingStatus(int firstWearingStatus) {
        this.firstWearingStatus = firstWearingStatus;
    }

    public void setSecondWearingStatus(int secondWearingStatus) {
        this.secondWearingStatus = secondWearingStatus;
    }

    public void setFirstPzFirStatus(int firstPzFirStatus) {
        this.firstPzFirStatus = firstPzFirStatus;
    }

    public void setSecondPzFirStatus(int secondPzFirStatus) {
        this.secondPzFirStatus = secondPzFirStatus;
    }

    public void setFirstPzStatus(int firstPzStatus) {
        this.firstPzStatus = firstPzStatus;
    }

    public void setSecondConfig(String secondConfig) {
        this.secondConfig = secondConfig;
    }

    /**
     * Stored by reference like firstCoef, not copied.
     */
    public void setSecondCoef(byte[] secondCoef) {
        this.secondCoef = secondCoef;
    }

    /**
     * Writes the status field that getStatus returns.
     */
    public void setResult(int status) {
        this.status = status;
    }

    public void setSecondPzStatus(int secondPzStatus) {
        this.secondPzStatus = secondPzStatus;
    }

    public void setFirstSzStatus(int firstSzStatus) {
        this.firstSzStatus = firstSzStatus;
    }

    public void setSecondSzStatus(int secondSzStatus) {
        this.secondSzStatus = secondSzStatus;
    }

    public void setFirstMobileStatus(int firstMobileStatus) {
        this.firstMobileStatus = firstMobileStatus;
    }

    public void setSecondMobileStatus(int secondMobileStatus) {
        this.secondMobileStatus = secondMobileStatus;
    }

    public void setFirstFfGainStatus(int firstFfGainStatus) {
        this.firstFfGainStatus = firstFfGainStatus;
    }

    public void setSecondFfGainStatus(int secondFfGainStatus) {
        this.secondFfGainStatus = secondFfGainStatus;
    }

    public void setAncIndex(int ancIndex) {
        this.ancIndex = ancIndex;
    }

    /**
     * Alias for setFirstUuThrd: both write the same field, so whichever call runs last wins.
     */
    public void setLeftUnawareThreshold(int threshold) {
        setFirstUuThrd(threshold);
    }

    public void setRightUnawareThreshold(int threshold) {
        setSecondUuThrd(threshold);
    }

    /**
     * Passes through to setFirstCoef, so the array is kept, not copied.
     */
    public void setLeftCoef(byte[] coef) {
        setFirstCoef(coef);
    }

    public void setRightCoef(byte[] coef) {
        setSecondCoef(coef);
    }

    /**
     * Primary, A and left all name the same fields: getPrimaryIndex, getOffsetA and
     * getLeftAncOffset all return firstUuThrd.
     */
    public int getPrimaryIndex() {
        return getLeftAncOffset();
    }

    public byte[] getPrimaryData() {
        return getLeftAncData();
    }

    /**
     * Secondary, B and right all resolve to secondUuThrd and secondCoef; for example, after
     * setRightUnawareThreshold(5), getSecondaryIndex and getOffsetB both return 5.
     */
    public int getSecondaryIndex() {
        return getRightAncOffset();
    }

    public byte[] getSecondaryData() {
        return getRightAncData();
    }

    public int getOffsetA() {
        return getLeftAncOffset();
    }

    public byte[] getDataA() {
        return getLeftAncData();
    }

    public int getOffsetB() {
        return getRightAncOffset();
    }

    public byte[] getDataB() {
        return getRightAncData();
    }
}
