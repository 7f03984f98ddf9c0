// Stand-in for a Play-services client internal that no registry serves: the client that the result
// callbacks report to, with only the members they use. It keeps a connection state number.
package gms.client;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;

import app.playservices.ConnectionResult;

public abstract class BaseClient {

    public interface BindingCallbacks {
        void onBindingResult(ConnectionResult result);
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
    }

    public interface ConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    BindingCallbacks bindingCallbacks;
    private ConnectionCallbacks connectionCallbacks;
    private ConnectionFailedListener connectionFailedListener;
    private int state = 1;

    public boolean isConnecting() {
        return state == 2 || state == 3;
    }

    static boolean isServiceUpdating(BaseClient client) {
        return false;
    }

    static void setState(BaseClient client, int state) {
        client.state = state;
    }

    static ConnectionFailedListener getConnectionFailedListener(BaseClient client) {
        return client.connectionFailedListener;
    }

    static ConnectionCallbacks getConnectionCallbacks(BaseClient client) {
        return client.connectionCallbacks;
    }

    static boolean transitionState(BaseClient client, int from, int to, IInterface service) {
        if (client.state != from) {
            return false;
        }
        client.state = to;
        return true;
    }

    static void setConnectedService(BaseClient client, Object connection) {
    }

    void notifyConnectionResult(ConnectionResult result) {
    }

    protected abstract String getServiceDescriptor();

    protected abstract IInterface createServiceInterface(IBinder binder);

    public Bundle getConnectionHint() {
        return null;
    }
}
