/*
 * Binding callback for a BaseClient. It passes a ConnectionResult to the owner's binding callbacks
 * and to notifyConnectionResult. While the owner is connecting and its service is updating, it
 * only moves the owner to state 16.
 */
package gms.client;

import android.os.Bundle;

import app.playservices.ConnectionResult;

public final class ResultCallback extends ClientBase {

    final BaseClient owner;

    /**
     * The bundle argument is ignored; null goes to the superclass instead.
     */
    public ResultCallback(BaseClient baseClient, int i, Bundle bundle) {
        super(baseClient, i, null);
        this.owner = baseClient;
    }

    @Override
    protected final void onPostResult(ConnectionResult connectionResult) {
        if (owner.isConnecting() && BaseClient.isServiceUpdating(owner)) {
            BaseClient.setState(owner, 16);
            return;
        }
        owner.bindingCallbacks.onBindingResult(connectionResult);
        owner.notifyConnectionResult(connectionResult);
    }

    @Override
    protected final boolean verifyDescriptor() {
        owner.bindingCallbacks.onBindingResult(ConnectionResult.RESULT_SUCCESS);
        return true;
    }
}
