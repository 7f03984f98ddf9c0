/*
 * Queries the ANC state for a fixed module id and reports it to the stage manager. sendRequest
 * sends the module id as two little-endian bytes. handleResponse accepts only a reply with the
 * same command id, a zero byte 8 and the same module id echoed in bytes 6 and 7. It then records
 * Success or NotSend and reports a filter byte and an ANC value.
 */
package app.mmi2;

import app.listener.MmiStageManager;
import app.fota.util.HexUtil;
import app.packet2.Command;
import app.packet2.CommandStatus;

public class GetAncStatusStage extends BaseStage {
    final short moduleId = 0x05;

    public GetAncStatusStage(MmiStageManager manager) {
        super(manager);
        commandId = 2305;
        maxRetry = 91;
    }

    @Override
    public void sendRequest() {
        byte[] payload = HexUtil.shortToBytesLE(moduleId);
        Command command = new Command((byte) 90, commandId, payload);
        sendQueue.offer(command);
        pendingCommands.put(stageName, command);
    }

    @Override
    public void handleResponse(int commandId, byte[] packet, byte status, int extra) {
        logger.d(stageName, "MmiStageGetAncStatus resp packet: " + HexUtil.toHexString(packet));
        if (this.commandId != commandId) return;
        // Each early return leaves the pending command untouched. A reply for another module, or
        // one with a nonzero byte 8, therefore does not end the stage.
        if (packet[8] != 0) return;
        short rMid = HexUtil.bytesToShort(packet[7], packet[6]);
        logger.d(stageName, "module id = " + rMid);
        if (rMid != moduleId) return;
        Command command = pendingCommands.get(stageName);
        if (status == 0) {
            command.setStatus(CommandStatus.Success);
            done = true;
            errorCode = 0;
        } else {
            command.setStatus(CommandStatus.NotSend);
        }
        byte filter = packet[9];
        // The update runs whether status was 0 or not. A 12-byte reply supplies the value from
        // bytes 10 and 11; a shorter reply has no value, so 100 is reported instead.
        if (packet.length >= 12) {
            short anc = HexUtil.bytesToShort(packet[11], packet[10]);
            mmiManager.updateAncState(filter, anc);
        }
        else {
            mmiManager.updateAncState(filter, (short) 100);
        }
    }
}
