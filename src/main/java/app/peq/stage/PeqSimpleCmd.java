/*
 * Sends back to the device whatever records ConnectionManager holds when buildPacket runs, so any
 * edit must be stored there first.
 */
package app.peq.stage;

import app.packet2.Command;
import app.peq.data.ConnectionManager;
import peq.PeqManager;

/**
 * Writes the EQ records (0x0A01) to the NV key of the A2DP audio path that ReadAudioPathStage
 * found.
 */
public class PeqSimpleCmd extends AbstractPeqStage {

    public PeqSimpleCmd(PeqManager manager) {
        super(manager);
        tag = "PeqStageSavePeqPath";
        cmdId = 0x0A01;
        typeId = 0x5B;
    }

    @Override
    protected Command buildPacket() {
        ConnectionManager data = ConnectionManager.getInstance();
        return buildCmd(data.audioPathId, data.getRecords());
    }
}
