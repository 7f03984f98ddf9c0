// Stand-in for a Play-services client internal that no registry serves: the base of the result
// callbacks, with only the members that ResultCallback and ServiceValidationCallback use.
package gms.client;

import android.os.Bundle;

import app.playservices.ConnectionResult;

public abstract class ClientBase {

    protected ClientBase(BaseClient client, int statusCode, Bundle resolution) {
    }

    protected abstract void onPostResult(ConnectionResult connectionResult);

    protected abstract boolean verifyDescriptor();
}
