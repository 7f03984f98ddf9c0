/*
 * Queries the stored UI preset data under command 0x0A01 and type 0x5B, building the packet from
 * the UI-data NV key and payload.
 */
package app.peq.stage;

import app.packet2.Command;
import peq.PeqManager;

public class PeqPresetQueryCmd extends AbstractPeqStage {
    public PeqPresetQueryCmd(PeqManager manager) {
        super(manager);
        this.cmdId = 0x0a01;
        this.typeId = 0x5b;
    }

    @Override
    protected Command buildPacket() {
        return buildCmd(PeqCodes.uiDataNvKey(), PeqCodes.uiDataPayload());
    }

}
