/*
 * Keeps a running 16-bit CRC that update folds each byte into, so data may be fed in pieces and
 * getValue read at any point.
 */
package app.fota.util;

/**
 * CRC-16 with the CCITT polynomial 0x1021, most significant bit first, no final xor; the seed is
 * the start value (seed 0 gives CRC-16/XMODEM: "123456789" gives 0x31C3). The write stages send
 * its low byte in front of each 256-byte page.
 */
public class Crc16 {
    private int value;

    public Crc16(byte seed) {
        // Only start values from 0 to 255 are possible, since the seed is one byte masked to
        // unsigned.
        value = seed & 0xFF;
    }

    public void update(byte[] data) {
        for (byte b : data) {
            value ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                value = (value & 0x8000) != 0 ? (value << 1) ^ 0x1021 : value << 1;
            }
            // Only bit 15 is tested, so bits shifted above it never feed back and masking once per
            // byte is enough. With seed 0, the single byte 0x01 ends at 0x1021.
            value &= 0xFFFF;
        }
    }

    public int getValue() {
        return value;
    }
}
