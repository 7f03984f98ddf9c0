/*
 * Stage that sets share mode: the caller's byte goes to the base unchanged, and on reply the
 * listener hears the reply status rather than the value.
 */
package stage;

import app.mmi4.MmiManager;

/**
 * Sets share mode: 0x2C84 with module 0x0C (LE, the module the get reads through 0x0901) and the
 * caller's byte as given.
 */
public class ByteValueStage extends SetModuleStage {
    public ByteValueStage(MmiManager parent, byte value) {
        super(parent, "MmiStageSetShareMode", 0xc, value);
    }

    @Override
    protected void onSet(byte status) {
        listenerMgr.notifySetShareModeStatus(status);
    }
}
