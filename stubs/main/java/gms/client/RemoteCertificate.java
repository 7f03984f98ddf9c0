// Stand-in for a Play-services certificate interface that no registry serves: the two members
// that SignatureHolder implements and reads.
package gms.client;

import android.os.RemoteException;

import objectwrap.WrappedObject;

public interface RemoteCertificate {
    int getCertificateHash() throws RemoteException;

    WrappedObject getWrappedBytes() throws RemoteException;
}
