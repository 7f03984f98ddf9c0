/*
 * Joins two arrays into a new one with two copies: {1, 2} and {3} give {1, 2, 3}. Neither input
 * may be null, since both lengths are read.
 */
package app.fota.util;

/**
 * Byte array helpers.
 */
public final class ByteArrays {
    private ByteArrays() {
    }

    /** A new array holding first, then second */
    public static byte[] concat(byte[] first, byte[] second) {
        byte[] joined = new byte[first.length + second.length];
        System.arraycopy(first, 0, joined, 0, first.length);
        System.arraycopy(second, 0, joined, first.length, second.length);
        return joined;
    }
}
