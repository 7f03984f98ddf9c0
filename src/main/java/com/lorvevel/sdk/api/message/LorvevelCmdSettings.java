/*
 * An immutable pair of the command bytes and the expected reply type.
 */
package com.lorvevel.sdk.api.message;

/**
 * A raw command for sendCustomCommand: the bytes to send and the packet type of the reply to wait
 * for.
 */
public class LorvevelCmdSettings {

    private final byte[] command;
    private final byte respType;

    public LorvevelCmdSettings(byte[] command, byte respType) {
        // The array is kept as passed, so later changes by the caller show in getCommand.
        this.command = command;
        this.respType = respType;
    }

    public byte[] getCommand() {
        return command;
    }

    public byte getRespType() {
        return respType;
    }
}
