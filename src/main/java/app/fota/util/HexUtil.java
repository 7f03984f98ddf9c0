package app.fota.util;

/**
 * Hex and byte-order helpers shared by the SDK's stacks.
 */
public final class HexUtil {
    private HexUtil() {
    }

    /**
     * Bytes as upper-case hex, one space between bytes ("05 5A 04 00"); null gives "".
     */
    public static String toHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 3);
        for (byte b : bytes) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
