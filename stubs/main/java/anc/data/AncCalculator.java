package anc.data;

import app.role.DeviceRole2;

import java.io.File;

/*
 * Stand-in for the adaptive-ANC calculator, a native DSP library that no registry serves. It holds
 * only the members the ANC files call. It computes nothing: it accepts the recorded Pz and Sz data
 * and reports every status as 0, but gives neither calculated nor default coefficients (null), so
 * a user-trigger run ends by restoring the device's own coefficients (result 17, calculate fail)
 * instead of writing invented filters.
 */
public class AncCalculator {
    /**
     * The ANC index the device reported for the user-trigger coefficients, which ANC is turned on
     * with; defaultFilterCode is the same value as the controls report it.
     */
    public static int defaultAncIndex;
    public static int defaultFilterCode;

    public static String lastInitError;

    /**
     * The parameter files of the two earbuds; the library's own, none here.
     */
    public static String firstConfig;
    public static String secondConfig;

    /**
     * True when the input path exists and the output path is a directory; else false, with the
     * reason in lastInitError.
     */
    public static boolean initAncUserTrigger(String inputPath, String outputPath) {
        lastInitError = null;
        if (inputPath == null || !new File(inputPath).exists()) {
            lastInitError = "input path not found: " + inputPath;
        } else if (outputPath == null || !new File(outputPath).isDirectory()) {
            lastInitError = "output path not found: " + outputPath;
        }
        return lastInitError == null;
    }

    public static int getLibVersion() {
        return 0;
    }

    /**
     * 1 = parameter error, 2 = version error in the parameter file; 0 = ok.
     */
    public static int getFileStatus() {
        return 0;
    }

    /**
     * [0]: the default coefficients (188 bytes) of the role; null when there are none.
     */
    public static Object[] getDefaultCoef(DeviceRole2 role) {
        return null;
    }

    public static boolean generatePzFirFile(DeviceRole2 role, byte[] pzFir) {
        return pzFir != null;
    }

    /**
     * -1 = fail, 2 = use the default filter.
     */
    public static int getPzStatus(DeviceRole2 role, int pzFirStatus) {
        return 0;
    }

    public static int getWearingStatus(DeviceRole2 role, int pzFirStatus) {
        return 0;
    }

    public static boolean generateSzFile(DeviceRole2 role, byte[] szFir) {
        return szFir != null;
    }

    public static int getRestoreOnStatus() {
        return 0;
    }

    /**
     * {mobile status, threshold, coefficients (188 bytes), ff gain, ff gain status}, or null when
     * the calculation fails.
     */
    public static Object[] calculateCoef(DeviceRole2 role, int pzStatus, int pzFirStatus, float ffCalibrateGain,
                                         float fbCalibrateGain, int uuThrd) {
        return null;
    }
}
