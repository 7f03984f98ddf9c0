// Stand-in for a Play-services type that no registry serves: CertificateResult takes it only as a
// constructor parameter.
package app.playservices;

class ResultSource {
}
