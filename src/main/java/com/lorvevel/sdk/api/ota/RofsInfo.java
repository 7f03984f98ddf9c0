/*
 * Immutable pair of version strings returned by requestROFSVersion; both fields are final and set
 * only by the constructor, which accepts null for either.
 */
package com.lorvevel.sdk.api.ota;

/**
 * File-system (ROFS) versions of the device, the left one first (right is null for a single
 * device).
 */
public class RofsInfo {

    private final String leftVersion;
    private final String rightVersion;

    public RofsInfo(String leftVersion, String rightVersion) {
        this.leftVersion = leftVersion;
        this.rightVersion = rightVersion;
    }

    public String getLeftVersion() {
        return leftVersion;
    }

    public String getRightVersion() {
        return rightVersion;
    }
}
