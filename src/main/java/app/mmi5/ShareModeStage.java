/*
 * Queries share mode through command type 0x0901 and opcode 0xc, and forwards the result byte to
 * notifyShareModeState.
 */
package app.mmi5;

import app.fota.util.HexUtil;
import app.mmi4.MmiManager;
import app.packet2.Command;
import app.packet2.CommandStatus;

public class ShareModeStage extends SetPriorityTask {

    final short opCode = 0xc;

    public ShareModeStage(MmiManager parent) {
        super(parent);
        this.tag = "MmiStageGetShareMode";
        this.commandType = 0x0901;
        this.cmdFlag = 91;
    }


    @Override
    public void sendRequest() {
        byte[] payload = HexUtil.shortToBytesLE(opCode);
        Command defaultSend = new Command((byte) 0x5A, commandType, payload);
        commandQueue.offer(defaultSend);
        commandMap.put(tag, defaultSend);
    }

    @Override
    public void handleResponse(int commandType, byte[] payload, byte status, int len) {
        logger.d(tag, "resp packet: " + HexUtil.toHexString(payload));

        // Unlike the 0x2C83 stages, a mismatched response returns without touching the command's
        // status or waitingResp.
        if (commandType != this.commandType)
            return;

        // Here the opcode echo is read from bytes 6 and 7, and the status comes from payload byte
        // 8 rather than from the status argument.
        short opCodeFromResp = HexUtil.bytesToShort(payload[7], payload[6]);
        logger.d(tag, "module id = " + opCodeFromResp);
        if (opCodeFromResp != opCode)
            return;

        Command mStageCommand = commandMap.get(tag);

        // A nonzero status byte marks the command Error and sets lastStatus to -1, but leaves
        // waitingResp as it was.
        if (payload[8] != 0) {
            logger.d(tag, "status= " + HexUtil.toHexByte(payload[8]));
            mStageCommand.setStatus(CommandStatus.Error);
            this.lastStatus = -1;
            return;
        }
        mStageCommand.setStatus(CommandStatus.Success);
        byte resultData = payload[9];
        listenerMgr.notifyShareModeState(resultData);

    }

}
