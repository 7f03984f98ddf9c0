/*
 * Produces certificate bytes on demand through computeBytes and keeps them only through a weak
 * reference. The garbage collector may clear them, which leads to another computation on the next
 * call.
 */
package app.playservices;

import java.lang.ref.WeakReference;

abstract class LazySignatureHolder extends SignatureHolder {
    /**
     * The shared reference always holds null, so the first getCertificateBytes call computes the
     * bytes.
     */
    private static final WeakReference EMPTY_REF = new WeakReference(null);
    private WeakReference cachedBytes = EMPTY_REF;

    LazySignatureHolder(byte[] certificateBytes) {
        super(certificateBytes);
    }

    @Override
    final byte[] getCertificateBytes() {
        // Locking on the instance keeps concurrent callers from computing and storing at the same
        // time.
        synchronized (this) {
            byte[] certBytes = (byte[])this.cachedBytes.get();
            if (certBytes == null) {
                certBytes = this.computeBytes();
                this.cachedBytes = new WeakReference((Object)certBytes);
            }
            return certBytes;
        }
    }

    protected abstract byte[] computeBytes();
}
