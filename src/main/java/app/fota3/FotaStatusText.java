/*
 * Turns a FotaStatus2 value into a short English message, with one fixed string for each named
 * status.
 */
package app.fota3;

public class FotaStatusText {
    /**
     * Each case assigns and then breaks, so the initial value is always replaced; a null status
     * throws NullPointerException at the switch.
     */
    public static String describe(FotaStatus2 status){
        String txt = "";
        switch(status){
            case SUCCESS:
                txt = "Success";
                break;
            case EXCEPTION:
                txt = "Exception";
                break;
            // INTERRUPTED means every partition already matched, so FOTA stopped early; the
            // wording does not describe a generic interruption.
            case INTERRUPTED:
                txt = "All partitions are the same, interrupt FOTA";
                break;
            case ERROR_STATUS:
                txt = "Status of response is error";
                break;
            case RESPONSE_TIMEOUT:
                txt = "Response timeout";
                break;
            case BATTERY_LOW:
                txt = "Battery is Low";
                break;
            case WRONG_PARTITION_ADDR:
                txt = "Wrong Partition Address";
                break;
            case FOTA_BIN_FILE_NOT_FOUND:
                txt = "FOTA bin file not found";
                break;
            case USER_CANCELLED:
                txt = "User cancel FOTA";
                break;
            case DEVICE_CANCELLED:
                txt = "Device cancel FOTA";
                break;
            case ABNORMALLY_DISCONNECTED:
                txt = "Abnormally disconnected";
                break;
            case DEVICE_CANCELLED_PARTNER_LOSS:
                txt = "Device cancel FOTA because partner loss";
                break;
            case DEVICE_CANCELLED_FOTA_FAIL:
                txt = "Device cancel FOTA because FOTA is fail";
                break;
            case DEVICE_CANCELLED_FOTA_TIMEOUT:
                txt = "Device cancel FOTA because FOTA is timeout";
                break;
            case CONNECTION_ERROR:
                txt = "Failed to connect device";
                break;
            // The message here reports a mismatch between SHA256 values, not a failure to compute
            // one.
            case ERROR_SHA256:
                txt = "SHA256 values are different";
                break;
            case PARTNER_NOT_FOUND:
                txt = "Partner not found";
                break;
            // This case reports an image that does not fit its partition.
            case FILESYSTEM_SIZE_FAIL:
                txt = "Filesystem size are larger than partition";
                break;
            // RESERVED_0 through RESERVED_9 have no case of their own and land here, so for
            // example RESERVED_3 yields Unknown Error.
            default:
                txt = "Unknown Error";
                break;
        }
        return txt;
    }
}
