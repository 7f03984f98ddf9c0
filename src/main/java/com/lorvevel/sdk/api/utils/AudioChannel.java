/*
 * Two constants only, so code that switches on a side has exactly two cases.
 */
package com.lorvevel.sdk.api.utils;

/**
 * Side of a device: every device counts as left or right.
 */
public enum AudioChannel {

    STEREO_LEFT,
    STEREO_RIGHT
}
