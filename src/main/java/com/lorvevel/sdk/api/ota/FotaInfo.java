/*
 * An immutable value: all four fields are final and set only through the constructors.
 */
package com.lorvevel.sdk.api.ota;

/**
 * Firmware versions of the device, the agent's first, then the partner's (null for a single device
 * or query); AB1562 adds the flash size and whether the file system must be restored.
 */
public class FotaInfo {

    private final String agentVersion;
    private final String partnerVersion;
    private final FlashSizeEnum flashSize;
    private final boolean restoreFileSystem;

    public FotaInfo(String agentVersion, String partnerVersion) {
        // The two-version form leaves flashSize null and restoreFileSystem false, so callers
        // without those values can use it.
        this(agentVersion, partnerVersion, null, false);
    }

    public FotaInfo(String agentVersion, String partnerVersion, FlashSizeEnum flashSize, boolean restoreFileSystem) {
        this.agentVersion = agentVersion;
        this.partnerVersion = partnerVersion;
        this.flashSize = flashSize;
        this.restoreFileSystem = restoreFileSystem;
    }

    public String getAgentVersion() {
        return agentVersion;
    }

    public String getPartnerVersion() {
        return partnerVersion;
    }

    public FlashSizeEnum getFlashSize() {
        return flashSize;
    }

    public boolean isRestoreFileSystem() {
        return restoreFileSystem;
    }

    /**
     * Two flash sizes; a null flashSize means none was given.
     */
    public enum FlashSizeEnum {
        FLASH_2M,
        FLASH_4M
    }
}
