/*
 * Base for certificate holders that compare against RemoteCertificate objects. The constructor
 * requires exactly 25 bytes and caches their Arrays.hashCode. equals compares that cached hash
 * first as a quick filter. Only then does it unwrap the other side's bytes and compare them in
 * full with getCertificateBytes from the subclass.
 */
package app.playservices;

import android.os.RemoteException;
import android.util.Log;

import gms.client.CertificateStub;
import gms.client.Preconditions;
import gms.client.RemoteCertificate;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import objectwrap.WrappedObject;
import objectwrap.Wrappers;

abstract class SignatureHolder extends CertificateStub {
    private final int cachedHash;

    protected SignatureHolder(byte[] certificateBytes) {
        // The hash comes from the constructor argument, which may differ from what a subclass
        // later returns from getCertificateBytes.
        Preconditions.checkArgument(certificateBytes.length == 25);
        this.cachedHash = Arrays.hashCode(certificateBytes);
    }

    protected static byte[] getBytesIso(String ascii) {
        try {
            // Every Java platform must support ISO-8859-1, so the AssertionError path is not
            // expected to run.
            return ascii.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public final int getCertificateHash() {
        return this.cachedHash;
    }

    @Override
    public final WrappedObject getWrappedBytes() {
        return Wrappers.wrap(this.getCertificateBytes());
    }

    public final boolean equals(Object obj) {
        if (obj != null && obj instanceof RemoteCertificate) {
            try {
                RemoteCertificate remoteCert = (RemoteCertificate)obj;
                // Different hashes mean different bytes, so mismatches are rejected without a
                // remote byte fetch.
                if (remoteCert.getCertificateHash() != this.cachedHash) {
                    return false;
                }

                WrappedObject wrapped = remoteCert.getWrappedBytes();
                // A null wrapper counts as not equal instead of causing an unwrap failure.
                if (wrapped == null) { return false; }

                byte[] certBytes = ((byte[])Wrappers.unwrap((WrappedObject)wrapped));
                return (Arrays.equals(this.getCertificateBytes(), certBytes));
            } catch (RemoteException e) {
                Log.e((String)"GoogleCertificates", (String)"Failed to get Google certificates from remote", (Throwable)e);
                return false;
            }
        }

        return false;
    }

    public final int hashCode() {
        return this.cachedHash;
    }

    abstract byte[] getCertificateBytes();
}
