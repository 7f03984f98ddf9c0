/*
 * Queries the in-ear enable setting with opcode 2 and forwards the reported byte to notifyIrOnOff;
 * sendRequest queues the command and records it by tag, and handleResponse looks it up to set its
 * status.
 */
package app.mmi5;

import app.fota.util.HexUtil;
import app.mmi4.MmiManager;
import app.packet2.Command;
import app.packet2.CommandStatus;

public class InearEnableStatusStage extends SetPriorityTask {
    short opCode = 2;

    public InearEnableStatusStage(MmiManager parent) {
        super(parent);
        this.tag = "MmiStageGetInearEnableStatus";
        commandType = 0x2C83;
        cmdFlag = 91;
    }

    @Override
    public void sendRequest() {
        // Opcode 2 is sent little-endian as {0x02, 0x00}.
        byte[] payload = new byte[2];
        payload[0] = (byte) (opCode & 255);
        payload[1] = (byte) ((opCode >> 8) & 255);
        Command defaultSend = new Command((byte) 0x5A, commandType, payload);
        commandQueue.offer(defaultSend);
        commandMap.put(tag, defaultSend);
    }

    @Override
    public void handleResponse(int commandType, byte[] payload, byte status, int len) {
        logger.d(tag, "resp packet: " + HexUtil.toHexString(payload));
        Command mStageCommand = commandMap.get(tag);
        // A response is accepted only with the same command type, at least 10 bytes, and bytes 7
        // and 8 equal to the opcode; a nonzero status still counts as a match and just marks
        // NotSend.
        if (commandType == this.commandType && payload.length >= 10 && payload[7] == ((byte) (opCode & 255)) && payload[8] == ((byte) ((opCode >> 8) & 255))) {
            if (status == 0) {
                mStageCommand.setStatus(CommandStatus.Success);
                listenerMgr.notifyIrOnOff(payload[9]);
            } else {
                mStageCommand.setStatus(CommandStatus.NotSend);
            }
            return;
        }
        // Only an unmatched response clears waitingResp and sets lastStatus to -1.
        mStageCommand.setStatus(CommandStatus.NotSend);
        waitingResp = false;
        this.lastStatus = -1;
    }
}
