/*
 * Each constructor sets one field and leaves the other at its default, so a reader tells the two
 * uses apart by whether getShareModeState is null.
 */
package com.lorvevel.sdk.api.message;

import java.io.Serializable;

/**
 * Share mode message content: either the state byte the device reports, or the outcome of a set.
 */
public class LorvevelShareModeInfo implements Serializable {

    private byte state;
    private ShareModeState shareModeState;

    public LorvevelShareModeInfo(byte state) {
        this.state = state;
    }

    /**
     * Here state stays 0, which a reported state byte of 0 would also give.
     */
    public LorvevelShareModeInfo(ShareModeState shareModeState) {
        this.shareModeState = shareModeState;
    }

    public byte getState() {
        return state;
    }

    public ShareModeState getShareModeState() {
        return shareModeState;
    }

    public enum ShareModeState {
        STATE_SET_SUCCESS
    }
}
