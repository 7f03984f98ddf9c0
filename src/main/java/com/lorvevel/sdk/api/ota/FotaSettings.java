/*
 * A mutable settings bean in which each setter stores its value as given. Only isBackgroundFOTA
 * derives anything, and it reads fotaMode alone. The bin paths start null.
 */
package com.lorvevel.sdk.api.ota;

/**
 * What a firmware transfer sends and how: the bin files, the battery threshold, one or both
 * earbuds, the transfer mode and type, and the flash read size (KiB) for comparing partitions.
 * The defaults are those of the FOTA managers: threshold 50, 512 KiB.
 */
public class FotaSettings {

    private String leftBinFilePath;
    private String rightBinFilePath;
    private int batteryLevelThrd = 50;
    /**
     * In KiB, so the default of 512 is 524288 bytes.
     */
    private int partialReadFlashLengthKB = 512;
    /**
     * Target, mode and type start at Single, Active and Typical, the first constant of each enum.
     */
    private FotaTargetEnum fotaTarget = FotaTargetEnum.Single;
    private FotaModeEnum fotaMode = FotaModeEnum.Active;
    private FotaTypeEnum fotaType = FotaTypeEnum.Typical;

    public String getLeftBinFilePath() {
        return leftBinFilePath;
    }

    public void setLeftBinFilePath(String leftBinFilePath) {
        // Paths are strings stored as given; nothing here checks that a file exists.
        this.leftBinFilePath = leftBinFilePath;
    }

    public String getRightBinFilePath() {
        return rightBinFilePath;
    }

    public void setRightBinFilePath(String rightBinFilePath) {
        this.rightBinFilePath = rightBinFilePath;
    }

    public int getBatteryLevelThrd() {
        return batteryLevelThrd;
    }

    /**
     * Any int is accepted here, including values over 100.
     */
    public void setBatteryLevelThrd(int batteryLevelThrd) {
        this.batteryLevelThrd = batteryLevelThrd;
    }

    public int getPartialReadFlashLengthKB() {
        return partialReadFlashLengthKB;
    }

    public void setPartialReadFlashLengthKB(int partialReadFlashLengthKB) {
        this.partialReadFlashLengthKB = partialReadFlashLengthKB;
    }

    public FotaTargetEnum getFotaTarget() {
        return fotaTarget;
    }

    public void setFotaTarget(FotaTargetEnum fotaTarget) {
        this.fotaTarget = fotaTarget;
    }

    public FotaModeEnum getFotaMode() {
        return fotaMode;
    }

    public void setFotaMode(FotaModeEnum fotaMode) {
        // A null mode is stored as given, and isBackgroundFOTA then returns false.
        this.fotaMode = fotaMode;
    }

    /**
     * True for the Background and the Adaptive mode, which both transfer in the background.
     */
    public boolean isBackgroundFOTA() {
        // Of the three modes, only Active gives false; with fotaMode set to Adaptive this returns
        // true.
        return fotaMode == FotaModeEnum.Background || fotaMode == FotaModeEnum.Adaptive;
    }

    public FotaTypeEnum getFotaType() {
        return fotaType;
    }

    public void setFotaType(FotaTypeEnum fotaType) {
        this.fotaType = fotaType;
    }

    /** One earbud, or both of a pair. */
    public enum FotaTargetEnum {
        Single,
        Dual
    }

    /**
     * Active: in the foreground. Background and Adaptive both transfer in the background; Adaptive
     * also sets the managers' adaptive flag.
     */
    public enum FotaModeEnum {
        Active,
        Background,
        Adaptive
    }

    /** Typical: the firmware bins; SpecialUpgrade: the file system alone. */
    public enum FotaTypeEnum {
        Typical,
        SpecialUpgrade
    }
}
