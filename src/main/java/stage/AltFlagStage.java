/*
 * Stage that sets touch on or off: the base sends the module and the value, and on reply the
 * listener hears data[0] rather than the reply status.
 */
package stage;

import app.mmi4.MmiManager;

/**
 * Turns touch on or off: 0x2C84 with module 3 (LE) and 1 or 0.
 */
public class AltFlagStage extends SetModuleStage {
    public AltFlagStage(MmiManager parent, boolean isEnable) {
        super(parent, "MmiStageSetTouchStatus", 3, (byte) (isEnable ? 1 : 0));
    }

    @Override
    protected void onSet(byte status) {
        listenerMgr.notifyTouchOnOff(data[0]);
    }
}
