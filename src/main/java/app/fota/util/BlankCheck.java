/*
 * Scans the array and stops at the first byte that is not 0xFF; an empty array counts as blank.
 */
package app.fota.util;

/**
 * Erased flash reads as 0xFF, so a page or block of nothing but 0xFF needs no write.
 */
public final class BlankCheck {
    private BlankCheck() {
    }

    /** True when every byte is 0xFF */
    public static boolean isBlank(byte[] data) {
        for (byte b : data) {
            if (b != (byte) 0xFF) {
                return false;
            }
        }
        return true;
    }
}
