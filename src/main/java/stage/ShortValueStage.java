package stage;

import app.fota.util.HexUtil;
import app.mmi4.MmiManager;
import app.mmi5.SetPriorityTask;
import app.packet2.Command;
import app.packet2.CommandStatus;

/**
 * Sets the sidetone level: 0x2C84 with module 6 (LE) and the level, two bytes little-endian, as
 * the get's reply carries it. The level reaches the listener as the get's does, which completes the
 * sidetone set with the state FlagStage reported before it.
 */
public class ShortValueStage extends SetPriorityTask {
    final short opCode = 6;
    short value;

    public ShortValueStage(MmiManager parent, short value) {
        super(parent);
        this.tag = "MmiStageSetSidetoneLevel";
        this.value = value;
        this.commandType = 0x2C84;
        this.cmdFlag = 91;
    }

    @Override
    public void sendRequest() {
        byte[] level = HexUtil.shortToBytesLE(value);
        byte[] payload = new byte[]{(byte) opCode, 0, level[0], level[1]};
        Command defaultSend = new Command((byte) 0x5A, commandType, payload);
        commandQueue.offer(defaultSend);
        commandMap.put(tag, defaultSend);
    }

    @Override
    public void handleResponse(int commandType, byte[] payload, byte status, int len) {
        logger.d(tag, "resp packet: " + HexUtil.toHexString(payload));
        Command mStageCommand = commandMap.get(tag);
        // A reply for another module is not this stage's answer.
        if (commandType != this.commandType || payload.length < 9 || payload[7] != opCode || payload[8] != 0) {
            mStageCommand.setStatus(CommandStatus.NotSend);
            waitingResp = false;
            this.lastStatus = -1;
            return;
        }
        if (status == 0) {
            mStageCommand.setStatus(CommandStatus.Success);
            listenerMgr.notifyPartnerStatus(value);
        } else {
            mStageCommand.setStatus(CommandStatus.NotSend);
        }
    }
}
