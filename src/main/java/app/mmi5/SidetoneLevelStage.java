/*
 * Reads the sidetone level with opcode 6 on command type 0x2C83 and reports it through
 * notifyPartnerStatus.
 */
package app.mmi5;

import app.fota.util.HexUtil;
import app.mmi4.MmiManager;
import app.packet2.Command;
import app.packet2.CommandStatus;

public class SidetoneLevelStage extends SetPriorityTask {


    final short opCode = 6;

    public SidetoneLevelStage(MmiManager parent) {
        super(parent);
        this.tag = "MmiStageGetSidetoneLevel";
        this.commandType = 0x2C83;
        this.cmdFlag = 91;
    }


    @Override
    public void sendRequest() {
        // Written as a literal, {6, 0} matches opCode 6 in little-endian order, and the response
        // check below compares against the same literal bytes.
        byte[] payload = new byte[]{6, 0};
        Command defaultSend = new Command((byte) 0x5A, commandType, payload);
        commandQueue.offer(defaultSend);
        commandMap.put(tag, defaultSend);
    }

    @Override
    public void handleResponse(int commandType, byte[] payload, byte status, int len) {
        logger.d(tag, "resp packet: " + HexUtil.toHexString(payload));

        Command mStageCommand = commandMap.get(tag);

        // the level is read from bytes 9 and 10
        if (commandType != this.commandType || payload.length < 11 || payload[7] != 6 || payload[8] != 0) {
            // A wrong type, fewer than 11 bytes or another opcode echo marks the command NotSend,
            // clears waitingResp and sets lastStatus to -1.
            mStageCommand.setStatus(CommandStatus.NotSend);
            waitingResp = false;
            this.lastStatus = -1;
            return;
        }

        if (status == 0) {
            mStageCommand.setStatus(CommandStatus.Success);
            // A successful response sets waitingResp to true, where the mismatch path sets it to
            // false.
            this.waitingResp = true;
            short level = HexUtil.bytesToShort(payload[10], payload[9]);
            listenerMgr.notifyPartnerStatus(level);

        } else {
            mStageCommand.setStatus(CommandStatus.NotSend);
        }
    }

}
