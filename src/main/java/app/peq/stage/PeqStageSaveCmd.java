/*
 * Sends a command 0x0A01, type 0x5B packet built from the UI ext-data NV key and payload, logging
 * under its own tag.
 */
package app.peq.stage;

import app.packet2.Command;
import peq.PeqManager;

public class PeqStageSaveCmd extends AbstractPeqStage {
    public PeqStageSaveCmd(PeqManager manager) {
        super(manager);
        tag = "PeqStageSaveUiExtData";
        cmdId = 0x0A01;
        typeId = 0x5B;
    }

    @Override
    protected Command buildPacket() {
        return buildCmd(PeqCodes.uiExtDataNvKey(), PeqCodes.uiExtDataPayload());
    }

}
