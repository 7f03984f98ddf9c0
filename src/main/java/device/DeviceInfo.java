package device;

/**
 * The device a FOTA run is for, as fota.FotaManager holds it.
 */
public class DeviceInfo {
}
