/*
 * Shared singleton that passes availability checks on to PlayServicesUtil. getErrorCode reports 18
 * instead of the raw status whenever PlayServicesUtil.isUpdating is true for that status.
 */
package app.playservices;

import android.content.Context;

public class ApiAvailability {
    public static final int GOOGLE_PLAY_SERVICES_VERSION_CODE = PlayServicesUtil.VERSION_CODE;

    private static final ApiAvailability INSTANCE = new ApiAvailability();

    /**
     * The constructor is package-private, so outside code gets the single INSTANCE through
     * getInstance.
     */
    ApiAvailability() {
    }

    public static ApiAvailability getInstance() {
        return INSTANCE;
    }

    public int getAvailability(Context context) {
        return PlayServicesUtil.getAvailability(context);
    }

    public int getErrorCode(Context context, int n) {
        int connectionStatus = PlayServicesUtil.getStatus(context, n);

        // The update check takes precedence, so any status it accepts is reported as 18.
        if (PlayServicesUtil.isUpdating(context, connectionStatus)) {
            return 18;
        }

        return connectionStatus;
    }
}
