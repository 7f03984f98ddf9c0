/*
 * Stage that sets sidetone on or off: the flag is reduced to 1 or 0 for the base, which sends it,
 * and onSet reports back without looking at the reply status.
 */
package stage;

import app.mmi4.MmiManager;

/**
 * Turns sidetone on or off: 0x2C84 with module 5 (LE) and 1 or 0. It runs before the level stage.
 */
public class FlagStage extends SetModuleStage {
    public FlagStage(MmiManager parent, boolean isEnable) {
        super(parent, "MmiStageSetSidetoneStatus", 5, (byte) (isEnable ? 1 : 0));
    }

    @Override
    protected void onSet(byte status) {
        // The listener hears the value that was set.
        listenerMgr.notifyStatusChanged(data[0]);
    }
}
