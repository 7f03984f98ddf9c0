// Stand-in for a Play-services certificate base that no registry serves: the base of
// SignatureHolder, with nothing of its own.
package gms.client;

public abstract class CertificateStub implements RemoteCertificate {
}
