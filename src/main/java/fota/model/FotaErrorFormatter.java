/*
 * Maps a FotaStatus2 to log text through a single switch that keeps no state.
 */
package fota.model;

import app.fota.FotaStatus2;

/**
 * The text of an error of the AB155x update, for the log and FotaListener.onErrorDetail.
 */
public class FotaErrorFormatter {

    /**
     * The errors this stack reports get a sentence; any other gives its constant name.
     */
    public static String format(FotaStatus2 status) {
        // Switching on a null status throws NullPointerException before any case is tried, so
        // callers must pass a non-null status.
        switch (status) {
            case ERROR_STATUS:
                return "Status of response is error";
            case RESPONSE_TIMEOUT:
                return "Response timeout";
            case ABNORMALLY_DISCONNECTED:
                return "Abnormally disconnected";
            case USER_CANCELED:
                return "User cancel FOTA";
            case FOTA_BIN_FILE_NOT_FOUND:
                return "FOTA bin file not found";
            case FOTA_BIN_FILE_SIZE_TOO_LARGE:
                return "FOTA bin file size is too large";
            case PING_FAIL:
                return "No response to ping";
            case RHO_FAIL:
                return "Role switch failed";
            case COMMIT_FAIL:
                return "Commit failed";
            default:
                // Any constant without a case above still gets text, namely its declared name as
                // is, so a non-null status never yields null.
                return status.name();
        }
    }
}
