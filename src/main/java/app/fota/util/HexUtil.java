/*
 * Converts between bytes, shorts, ints and hex text. Every text form goes through join, which
 * formats each byte with toHexByte, optionally in reverse order. Many methods are aliases of
 * others and return exactly the same result.
 */
package app.fota.util;

/**
 * Hex and byte-order helpers shared by the SDK's stacks.
 */
public final class HexUtil {
    private HexUtil() {
    }

    /** Two bytes, high first, as a signed short */
    public static short bytesToShort(byte hi, byte lo) {
        // Masking both bytes before combining keeps sign bits out; the cast then makes (0xFF,
        // 0xFE) come out as -2.
        return (short) (((hi & 0xFF) << 8) | (lo & 0xFF));
    }

    /** Two bytes, high first, as an unsigned value: (0x0A, 0x01) gives 0x0A01 */
    public static int bytesToUnsignedShort(byte hi, byte lo) {
        return ((hi & 0xFF) << 8) | (lo & 0xFF);
    }

    /** Four bytes, least significant first, as an int */
    public static int bytesToIntLE(byte[] bytes) {
        int value = 0;
        // Walks from the highest used index down, so the last byte ends up most significant:
        // {0x78, 0x56, 0x34, 0x12} gives 0x12345678. Only the first four bytes count, fewer bytes
        // fill the low end, and an empty array gives 0.
        for (int i = Math.min(bytes.length, 4) - 1; i >= 0; i--) {
            value = (value << 8) | (bytes[i] & 0xFF);
        }
        return value;
    }

    /** A short as two bytes, least significant first: 1000 gives E8 03 */
    public static byte[] shortToBytesLE(short value) {
        return new byte[]{(byte) value, (byte) (value >> 8)};
    }

    /** An int as four bytes, least significant first */
    public static byte[] intToBytesLE(int value) {
        // Each cast keeps the low eight bits of its shift, so negative values work too: -1 gives
        // FF FF FF FF.
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    /** Same as {@link #intToBytesLE(int)} */
    public static byte[] bytesToBytesLE(int value) {
        return intToBytesLE(value);
    }

    /** Shorts as bytes, each least significant first */
    public static byte[] shortsToBytes(short[] values) {
        byte[] bytes = new byte[values.length * 2];
        for (int i = 0; i < values.length; i++) {
            // {0x0102} gives 02 01; the result is twice as long as the input.
            bytes[2 * i] = (byte) values[i];
            bytes[2 * i + 1] = (byte) (values[i] >> 8);
        }
        return bytes;
    }

    /** Shorts as "%04X" text, one space between them */
    public static String shortsToString(short[] values) {
        StringBuilder sb = new StringBuilder();
        for (short value : values) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            // {1, 0x0A01} gives "0001 0A01"; an empty array gives an empty string.
            sb.append(shortToHex(value));
        }
        return sb.toString();
    }

    /**
     * Bytes as upper-case hex, one space between bytes ("05 5A 04 00"); null gives "".
     */
    public static String toHexString(byte[] bytes) {
        return join(bytes, " ", false);
    }

    /** Same as {@link #toHexString(byte[])} */
    public static String toSpacedHexString(byte[] bytes) {
        return toHexString(bytes);
    }

    /** Bytes as upper-case hex with no separator */
    public static String toHexCompact(byte[] bytes) {
        return join(bytes, "", false);
    }

    /** Bytes as lower-case hex with no separator */
    public static String toHexLower(byte[] bytes) {
        return toHexCompact(bytes).toLowerCase();
    }

    /** Bytes in reverse order (a little-endian value read high first) as hex with no separator */
    public static String toHexReversed(byte[] bytes) {
        return join(bytes, "", true);
    }

    /** Bytes in reverse order, high first, one space between them: {0x22, 0x02} gives "02 22" */
    public static String bytesToHex(byte[] bytes) {
        return join(bytes, " ", true);
    }

    /** One byte as "%02X" */
    public static String toHexByte(byte value) {
        // Masking first keeps a negative byte at two digits: -1 gives "FF".
        return String.format("%02X", value & 0xFF);
    }

    /** One short as "%04X" */
    public static String shortToHex(short value) {
        return String.format("%04X", value & 0xFFFF);
    }

    /** Hex text, spaces allowed, as bytes */
    public static byte[] hexToBytes(String hex) {
        // Only spaces are removed. Any other separator or non-hex digit makes Integer.parseInt
        // throw NumberFormatException, and with an odd digit count the last digit is ignored.
        String digits = hex.replace(" ", "");
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // "05 5A" gives {0x05, 0x5A}.
            bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** Same as {@link #hexToBytes(String)} */
    public static byte[] hexStringToBytes(String hex) {
        return hexToBytes(hex);
    }

    /** Hex text as the ASCII text of its bytes */
    public static String hexToAscii(String hex) {
        return new String(hexToBytes(hex), java.nio.charset.StandardCharsets.US_ASCII);
    }

    /** The printable ASCII characters of the bytes, others left out */
    public static String printableText(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Bytes 0x80 and above are negative as Java bytes, so the lower bound alone drops
            // them.
            if (b >= 0x20 && b < 0x7F) {
                sb.append((char) b);
            }
        }
        return sb.toString();
    }

    /** {@link #printableText(byte[])} of the bytes before the first stop byte */
    public static String printableTextUntil(byte[] bytes, byte stop) {
        int end = 0;
        // Without a stop byte the whole array is used; a stop byte at index 0 gives an empty
        // string.
        while (end < bytes.length && bytes[end] != stop) {
            end++;
        }
        return printableText(java.util.Arrays.copyOf(bytes, end));
    }

    private static String join(byte[] bytes, String separator, boolean reversed) {
        if (bytes == null) {
            return "";
        }
        // Three chars per byte covers the two digits and a one-char separator.
        StringBuilder sb = new StringBuilder(bytes.length * 3);
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            // With reversed set, reading starts from the end: {0x22, 0x02} is written as 02 then
            // 22.
            sb.append(toHexByte(bytes[reversed ? bytes.length - 1 - i : i]));
        }
        return sb.toString();
    }
}
