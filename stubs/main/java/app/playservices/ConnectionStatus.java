// Stand-in for a Play-services status value class that no registry serves: only the constructor
// that StatusCreator calls.
package app.playservices;

import android.app.PendingIntent;

public class ConnectionStatus {

    public ConnectionStatus(int versionCode, int statusCode, PendingIntent resolution, String message) {
    }
}
