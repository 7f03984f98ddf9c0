/*
 * Computes a SHA-1 digest of an installed package's signing certificate. The digest engine comes
 * from a helper that returns null instead of throwing.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import app.packages.PackageInfoProvider;

public class AppSignatures {

    @Deprecated
    public static byte[] getSignatureSha1(Context context, String packageName) throws PackageManager.NameNotFoundException {
        PackageInfo pkgInfo = PackageInfoProvider.get(context).getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        // A digest is made only for a package with exactly one signature. A null array, no
        // signatures or several signatures all fall through to null.
        if (pkgInfo.signatures != null && pkgInfo.signatures.length == 1) {
            final MessageDigest digest = getMessageDigest("SHA1");
            if (digest != null) {
                return digest.digest(pkgInfo.signatures[0].toByteArray());
            }
        }
        return null;
    }

    public static MessageDigest getMessageDigest(final String algorithm) {
        // Asks for the algorithm up to two times and swallows the exception each time. Returns
        // null if neither attempt yields an instance.
        for (int tries = 0; tries < 2; ++tries) {
            try {
                MessageDigest digest = MessageDigest.getInstance(algorithm);
                if (digest != null) return digest;
            } catch (NoSuchAlgorithmException ignored) {
            }
        }

        return null;
    }
}
