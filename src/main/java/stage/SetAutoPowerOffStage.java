/*
 * Sets auto power off with a module-1 set.
 */
package stage;

import app.mmi4.MmiManager;

/**
 * Sets auto power off: 0x2C84 with module 1 (LE), then on/off and the time in seconds, each two
 * bytes little-endian, in the layout the get's reply carries them.
 */
public class SetAutoPowerOffStage extends SetModuleStage {
    public SetAutoPowerOffStage(MmiManager parent, boolean isEnable, int value) {
        // Low byte first: 300 s gives 2C 01, and bits above 16 are dropped.
        super(parent, "MmiStageSetAutoPowerOff", 1, (byte) (isEnable ? 1 : 0), (byte) 0,
                (byte) value, (byte) (value >> 8));
    }

    @Override
    protected void onSet(byte status) {
        // onSet is called only for status 0, so this always reports 0.
        listenerMgr.notifySetAutoPowerOffStatus(status);
    }
}
