/*
 * Switches in-ear detection with a one-byte module-2 set.
 */
package stage;

import app.mmi4.MmiManager;

/**
 * Turns in-ear detection (auto play/pause) on or off: 0x2C84 with module 2 (LE) and 1 or 0.
 */
public class SetIrStage extends SetModuleStage {
    public SetIrStage(MmiManager parent, boolean isEnable) {
        super(parent, "MmiStageSetInearEnable", 2, (byte) (isEnable ? 1 : 0));
    }

    @Override
    protected void onSet(byte status) {
        // Reports data[0], the value that was sent, once status is 0.
        listenerMgr.notifyIrOnOff(data[0]);
    }
}
