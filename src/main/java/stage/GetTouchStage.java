/*
 * Asks the device whether touch is on and passes the answer to the listener. sendRequest queues
 * one command and files it in commandMap under the tag, where handleResponse finds it again to set
 * its status. Only a reply that passes the module check with status 0 is reported.
 */
package stage;

import app.fota.util.HexUtil;
import app.mmi4.MmiManager;
import app.mmi5.SetPriorityTask;
import app.packet2.Command;
import app.packet2.CommandStatus;

/**
 * Reads whether touch is on: 0x2C83 with module 3 (LE); the reply echoes the module in bytes 7-8
 * and carries the state in byte 9.
 */
public class GetTouchStage extends SetPriorityTask {
    final short opCode = 3;

    public GetTouchStage(MmiManager parent) {
        super(parent);
        this.tag = "MmiStageGetTouchStatus";
        this.commandType = 0x2C83;
        this.cmdFlag = 91;
    }

    @Override
    public void sendRequest() {
        Command defaultSend = new Command((byte) 0x5A, commandType, HexUtil.shortToBytesLE(opCode));
        commandQueue.offer(defaultSend);
        commandMap.put(tag, defaultSend);
    }

    @Override
    public void handleResponse(int commandType, byte[] payload, byte status, int len) {
        logger.d(tag, "resp packet: " + HexUtil.toHexString(payload));
        Command mStageCommand = commandMap.get(tag);
        // A reply for another module is not this stage's answer.
        if (commandType != this.commandType || payload.length < 10 || payload[7] != opCode || payload[8] != 0) {
            // Replies under 10 bytes also end here: the length test runs before the index tests,
            // so byte 9 is never read past the end.
            mStageCommand.setStatus(CommandStatus.NotSend);
            waitingResp = false;
            this.lastStatus = -1;
            return;
        }
        if (status == 0) {
            mStageCommand.setStatus(CommandStatus.Success);
            listenerMgr.notifyTouchOnOff(payload[9]);
        } else {
            mStageCommand.setStatus(CommandStatus.NotSend);
        }
    }
}
