/*
 * Gathers from the ConnectionManager singleton what each write of a save needs, so the save stages
 * ask one place for both key and content. Every method reads the current state, so a change stored
 * there shows in the next call.
 */
package app.peq.stage;

import app.fota.util.HexUtil;
import app.peq.data.ConnectionManager;

/**
 * NV key (little-endian) and content of the three full-key writes (0x0A01) of a save: the
 * coefficients of the custom slot, its UI data and its UI ext data.
 */
public final class PeqCodes {
    private PeqCodes() {
    }

    public static byte[] coefNvKey() {
        // The cast keeps the low 16 bits, sent low byte first: an id of 0x1234 gives {0x34, 0x12}.
        return HexUtil.shortToBytesLE((short) ConnectionManager.getInstance().getCoefSubsetId());
    }

    public static byte[] coefPayload() {
        return ConnectionManager.getInstance().coefPayload;
    }

    public static byte[] uiDataNvKey() {
        return ConnectionManager.getInstance().getUiDataNvKey();
    }

    public static byte[] uiDataPayload() {
        return ConnectionManager.getInstance().getUiDataPayload();
    }

    public static byte[] uiExtDataNvKey() {
        return ConnectionManager.getInstance().getUiExtDataNvKey();
    }

    public static byte[] uiExtDataPayload() {
        return ConnectionManager.getInstance().getUiExtDataPayload();
    }
}
