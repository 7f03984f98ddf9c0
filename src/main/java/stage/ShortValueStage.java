/*
 * Sends a two-byte level as a module-6 set, and keeps the level as a short so onSet can report it
 * whole.
 */
package stage;

import app.fota.util.HexUtil;
import app.mmi4.MmiManager;

/**
 * Sets the sidetone level: 0x2C84 with module 6 (LE) and the level, two bytes little-endian, as
 * the get's reply carries it. The level reaches the listener as the get's does, which completes the
 * sidetone set with the state FlagStage reported before it.
 */
public class ShortValueStage extends SetModuleStage {
    short value;

    public ShortValueStage(MmiManager parent, short value) {
        // A level of 0x0102 goes out as 06 00 02 01.
        super(parent, "MmiStageSetSidetoneLevel", 6, HexUtil.shortToBytesLE(value));
        this.value = value;
    }

    @Override
    protected void onSet(byte status) {
        listenerMgr.notifyPartnerStatus(value);
    }
}
