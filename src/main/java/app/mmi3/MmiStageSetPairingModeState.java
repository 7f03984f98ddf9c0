/*
 * Turns pairing mode on or off with command 11398 and, on success, reports the mode byte to the
 * listener. isExpectedResp accepts only replies that match this group and command and are at least
 * 10 bytes long. They must also carry type 1 at offset 7 and bytes 3, 0 at offsets 8 and 9, the
 * same parameter header the request sends.
 */
package app.mmi3;

import app.packet2.Command;
import app.packet2.CommandStatus;
import app.fota.util.HexUtil;
import app.listener2.MmiManager;

public class MmiStageSetPairingModeState extends MmiStageBase {

    final short paramLength = 0x0003;
    final byte paramType = 0x01;
    byte pairingMode = 0x00;

    public MmiStageSetPairingModeState(MmiManager mmi, boolean enableMode) {
        super(mmi);
        this.name = "MmiStageSetPairingModeState";
        this.pairingMode = (byte) (enableMode == true ? 0x01 : 0x00);
        this.cmdId = 11398;
        this.groupId = 91;
    }

    @Override
    public void buildRequest() {
        // The payload is the type, then the length 3 written as 0x03 0x00 with the low byte first,
        // then the mode byte (1 on, 0 off).
        byte[] payload = {paramType, 0x03, 0x00, pairingMode};
        Command req = new Command((byte) 90, this.cmdId, payload);
        this.queue.offer(req);
        this.requests.put(this.name, req);

    }

    @Override
    public void onResponse(int cmdId, byte[] payload, byte respGroupId, int status) {
        logger.d(this.name, "resp packet: " + HexUtil.toHexString(payload));
        Command req = this.requests.get(this.name);
        // Byte 6 is the result; a nonzero value sets status -1 and Error, and nothing is reported.
        if (payload[6] != 0) {
            logger.d(this.name, "status= " + HexUtil.toHexByte(payload[6]));
            req.setStatus(CommandStatus.Error);
            this.status = -1;
        } else {
            req.setStatus(CommandStatus.Success);
            this.listener.notifyPairingModeState(this.pairingMode);
        }
    }

    @Override
    public boolean isExpectedResp(int cmdId, int groupId, byte[] payload) {
        if ((groupId != this.groupId) || (cmdId != this.cmdId)) {
            return false;
        }
        if (payload.length < 10) {
            return false;
        }
        if (payload[7] != 1 /*type*/) {
            return false;
        }
        if (payload[8] != 3 || payload[9] != 0 /*length*/) {
            return false;
        }
        return true;
    }
}
