/*
 * Static readers that take fields out of a received frame at fixed byte offsets. Only
 * getPayloadLength checks the array length, so callers must pass frames long enough for the other
 * offsets.
 */
package app.link;

import app.fota.util.HexUtil;

import java.util.Arrays;

public class PacketParser {
    public static int getPayloadLength(byte[] data) {
        if (data.length < 6) {
            return 0;
        }
        // Joins bytes 5 and 4 into an unsigned 16-bit length. Frames shorter than 6 bytes give 0
        // instead of throwing.
        return HexUtil.bytesToUnsignedShort(data[5], data[4]);
    }

    public static byte getCommand(byte[] data) {
        return data[1];
    }

    public static byte[] getPayload(byte[] data) {
        // An 8-byte frame gives an empty payload, and a shorter frame makes copyOfRange throw
        // IllegalArgumentException.
        return Arrays.copyOfRange(data, 8, data.length);
    }

    public static byte getStatusByte(byte[] data) {
        return data[6];
    }

    public static byte getResultByte(int command, byte[] data) {
        // commands 0x900 and 0x901 carry the result at offset 8
        if (command == 0x900 || command == 0x901) {
            return data[8];
        } else {
            return data[6];
        }
    }
}
