/*
 * Requests the advanced passthrough setting and passes the reported byte to the listener manager.
 * sendRequest queues a command carrying the opcode and records it under the stage tag, and
 * handleResponse later looks that command up by tag to mark its outcome.
 */
package app.mmi5;

import app.fota.util.HexUtil;
import app.mmi4.MmiManager;
import app.packet2.Command;
import app.packet2.CommandStatus;

public class AdvancedPassthroughStatusStage extends SetPriorityTask {
    short opCode = 8;

    public AdvancedPassthroughStatusStage(MmiManager parent) {
        super(parent);
        this.tag = "MmiStageGetAdvancedPassthroughStatus";
        commandType = 0x2C83;
        cmdFlag = 91;
    }

    @Override
    public void sendRequest() {
        // Opcode 8 goes out little-endian as two bytes, {0x08, 0x00}, and the response must echo
        // these at indexes 7 and 8.
        byte[] payload = new byte[2];
        payload[0] = (byte) (opCode & 255);
        payload[1] = (byte) ((opCode >> 8) & 255);
        Command defaultSend = new Command((byte) 0x5A, commandType, payload);
        commandQueue.offer(defaultSend);
        // Stored under tag so handleResponse can update the status of this same command.
        commandMap.put(tag, defaultSend);
    }

    @Override
    public void handleResponse(int commandType, byte[] payload, byte status, int len) {
        logger.d(tag, "resp packet: " + HexUtil.toHexString(payload));
        Command mStageCommand = commandMap.get(tag);
        if (commandType == this.commandType && payload.length >= 10 && payload[7] == ((byte) (opCode & 255)) && payload[8] == ((byte) ((opCode >> 8) & 255))) {
            if (status == 0) {
                mStageCommand.setStatus(CommandStatus.Success);
                // Byte 9 holds the reported value; the check for at least 10 bytes keeps this
                // index in range.
                listenerMgr.notifyAdvancedPassthroughChanged(payload[9]);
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
