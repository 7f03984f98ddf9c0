/*
 * Switches advanced passthrough with a one-byte module-8 set.
 */
package stage;

import app.mmi4.MmiManager;

/**
 * Turns advanced passthrough on or off: 0x2C84 with module 8 (LE) and 1 or 0.
 */
public class SetAdvancedPassthroughStage extends SetModuleStage {
    public SetAdvancedPassthroughStage(MmiManager parent, boolean isEnable) {
        super(parent, "MmiStageSetAdvancedPassthrough", 8, (byte) (isEnable ? 1 : 0));
    }

    @Override
    protected void onSet(byte status) {
        // Reports data[0], the 1 or 0 that was sent, not a value read from the reply.
        listenerMgr.notifyAdvancedPassthroughChanged(data[0]);
    }
}
