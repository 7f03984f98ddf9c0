// Stand-in for a Play-services value class that no registry serves: only the constructor that
// SessionInfoCreator calls.
package app.playservices;

import android.os.IBinder;

public class SessionInfo {

    /**
     * The arguments are dropped here, whereas the Play-services value class keeps them for reading
     * back.
     */
    public SessionInfo(String name, IBinder binder, boolean first, boolean second) {
    }
}
