/*
 * Sets up a stage that queries coefficient data under command 0x0A01 and type 0x5B; buildPacket
 * passes the coefficient NV key and payload to buildCmd and logs the packet's hex bytes.
 */
package app.peq.stage;

import app.fota.util.HexUtil;
import app.packet2.Command;
import peq.PeqManager;

public class PeqCoefQueryCmd extends AbstractPeqStage {
    public PeqCoefQueryCmd(PeqManager manager) {
        super(manager);
        this.cmdId = 0x0A01;
        this.typeId = 0x5B;
    }

    @Override
    protected Command buildPacket() {
        Command cmd = buildCmd(PeqCodes.coefNvKey(), PeqCodes.coefPayload());
        byte[] bytes = cmd.toBytes();
        FotaLog.d(tag, "coef: " + HexUtil.toHexString(bytes));
        return buildCmd(PeqCodes.coefNvKey(), PeqCodes.coefPayload());
    }
}
