/*
 * Returns the digest of the whole array in one call. Each call fetches its own MessageDigest, so
 * calls share no state.
 */
package app.fota.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256 digests of image data, compared with the hashes the device reports for its flash.
 */
public final class Sha256Util {
    private Sha256Util() {
    }

    /** The 32-byte SHA-256 digest of data */
    public static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform has SHA-256.
            throw new IllegalStateException(e);
        }
    }
}
