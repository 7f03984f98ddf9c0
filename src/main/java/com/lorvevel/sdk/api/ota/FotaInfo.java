package com.lorvevel.sdk.api.ota;

/**
 * Firmware versions of the device, the left one first (right is null for a single device); AB1562
 * adds the flash size and whether the file system must be restored.
 */
public class FotaInfo {

    private final String leftVersion;
    private final String rightVersion;
    private final FlashSizeEnum flashSize;
    private final boolean restoreFileSystem;

    public FotaInfo(String leftVersion, String rightVersion) {
        this(leftVersion, rightVersion, null, false);
    }

    public FotaInfo(String leftVersion, String rightVersion, FlashSizeEnum flashSize, boolean restoreFileSystem) {
        this.leftVersion = leftVersion;
        this.rightVersion = rightVersion;
        this.flashSize = flashSize;
        this.restoreFileSystem = restoreFileSystem;
    }

    public String getLeftVersion() {
        return leftVersion;
    }

    public String getRightVersion() {
        return rightVersion;
    }

    public FlashSizeEnum getFlashSize() {
        return flashSize;
    }

    public boolean isRestoreFileSystem() {
        return restoreFileSystem;
    }

    public enum FlashSizeEnum {
        FLASH_2M,
        FLASH_4M
    }
}
