/*
 * Checks a newly received IBinder against the owner BaseClient's expected service descriptor. On a
 * match, it wraps the binder as the owner's service interface and reports the connection.
 * verifyDescriptor does the check and the state change. onPostResult tells the owner's failure
 * listener, if one is set, and then calls notifyConnectionResult.
 */
package gms.client;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.util.Log;

import app.playservices.ConnectionResult;

public final class ServiceValidationCallback extends ClientBase {
    final BaseClient owner;
    public final IBinder binder;
    public ServiceValidationCallback(BaseClient baseClient, int i, IBinder iBinder, Bundle bundle) {
        super(baseClient, i, bundle);
        this.owner = baseClient;
        this.binder = iBinder;
    }

    @Override
    protected final void onPostResult(ConnectionResult connectionResult) {
        if (BaseClient.getConnectionFailedListener(owner) != null) {
            BaseClient.getConnectionFailedListener(owner).onConnectionFailed(connectionResult);
        }
        owner.notifyConnectionResult(connectionResult);
    }

    @Override
    protected final boolean verifyDescriptor() {
        String interfaceDescriptor;
        // Reading the descriptor is a remote call; a RemoteException is taken to mean the service
        // process died, so validation fails before any owner state changes.
        try {
            IBinder iBinder = binder;
            Preconditions.checkNotNull(iBinder);
            interfaceDescriptor = iBinder.getInterfaceDescriptor();
        } catch (RemoteException e) {
            Log.w("GmsClient", "service probably died");
            return false;
        }
        if (owner.getServiceDescriptor().equals(interfaceDescriptor)) {
            IInterface createServiceInterface = owner.createServiceInterface(binder);
            // The interface is accepted only if the owner moves to state 4 from state 2 or,
            // failing that, from state 3. A null interface or any other current state makes
            // validation fail.
            if (createServiceInterface == null || !(BaseClient.transitionState(owner, 2, 4, createServiceInterface) || BaseClient.transitionState(owner, 3, 4, createServiceInterface))) {
                return false;
            }
            BaseClient.setConnectedService(owner, null);
            Bundle connectionHint = owner.getConnectionHint();
            BaseClient baseClient = owner;
            if (BaseClient.getConnectionCallbacks(baseClient) != null) {
                BaseClient.getConnectionCallbacks(baseClient).onConnected(connectionHint);
            }
            return true;
        }
        Log.w("GmsClient", "service descriptor mismatch: " + owner.getServiceDescriptor() + " vs. " + interfaceDescriptor);
        return false;
    }
}
