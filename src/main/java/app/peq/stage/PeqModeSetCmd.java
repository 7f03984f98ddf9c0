/*
 * Sends a PEQ mode selection under command 0x0900 and marks the stage acknowledged when the reply
 * reports success.
 */
package app.peq.stage;

import app.fota.util.HexUtil;
import app.packet2.Command;
import peq.PeqManager;

public class PeqModeSetCmd extends AbstractPeqStage {

    PeqManager manager;

    byte mode;

    public PeqModeSetCmd(PeqManager manager, byte mode) {
        super(manager);
        this.manager = manager;
        this.mode = mode;
        this.cmdId = 0x0900;
        this.typeId = 0x5B;
    }

    @Override
    protected Command buildPacket() {
        Command cmd = new Command((byte) 0x5A, cmdId);
        // arg0
        byte[] arg0 = HexUtil.shortToBytesLE((short) 0);
        // arg1
        byte[] arg1 = {arg0[0], arg0[1], mode};
        // The payload is three bytes, a little-endian zero short and then the mode; for example,
        // mode 2 gives 00 00 02.
        cmd.setPayload(arg1);
        FotaLog.d(tag, "cmd: " + HexUtil.toHexString(arg1));
        return cmd;
    }

    @Override
    protected void handleResponse(int cmdId, byte[] recv, byte status, int raceType) {
        FotaLog.d(tag, "rx packet: " + HexUtil.toHexString(recv));
        switch (cmdId) {
            case 0x0900:
                // Byte 8 of the raw reply holds the status: zero sets acked, and anything else
                // only logs. Replies with other ids are ignored.
                if (recv[8] == 0) {
                    acked = true;
                } else {
                    FotaLog.d(tag, "status is not success");
                }
                break;
        }
    }
}
