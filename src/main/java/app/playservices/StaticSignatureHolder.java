/*
 * Keeps the full certificate array as given, but hashes only its first 25 bytes.
 */
package app.playservices;

import java.util.Arrays;

final class StaticSignatureHolder extends SignatureHolder {
    private final byte[] certificateBytes;

    StaticSignatureHolder(byte[] certificateBytes) {
        // copyOfRange pads with zeros when the input is shorter than 25, so the length check
        // always passes.
        super(Arrays.copyOfRange(certificateBytes, 0, 25));
        this.certificateBytes = certificateBytes;
    }

    @Override
    final byte[] getCertificateBytes() {
        return this.certificateBytes;
    }
}
