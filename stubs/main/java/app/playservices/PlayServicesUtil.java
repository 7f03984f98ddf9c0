// Stand-in for a Play-services availability internal that no registry serves: only the members
// that ApiAvailability calls. No services are on the device, so it reports status 1 (missing).
package app.playservices;

import android.content.Context;

final class PlayServicesUtil {
    static final int VERSION_CODE = 0;

    static int getAvailability(Context context) {
        return 1;
    }

    static int getStatus(Context context, int minVersion) {
        return 1;
    }

    static boolean isUpdating(Context context, int status) {
        return false;
    }
}
