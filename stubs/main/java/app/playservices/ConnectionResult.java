// Stand-in for a Play-services result type that no registry serves: only the success constant
// that the client callbacks pass.
package app.playservices;

public class ConnectionResult {
    public static final ConnectionResult RESULT_SUCCESS = new ConnectionResult();
}
