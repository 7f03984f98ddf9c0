package stage;

import app.fota.util.HexUtil;
import app.mmi4.MmiManager;
import app.mmi5.SetPriorityTask;
import app.packet2.Command;
import app.packet2.CommandStatus;

/**
 * Sets share mode: 0x2C84 with module 0x0C (LE, the module the get reads through 0x0901) and the
 * caller's byte as given.
 */
public class ByteValueStage extends SetPriorityTask {
    final short opCode = 0xc;
    byte value;

    public ByteValueStage(MmiManager parent, byte value) {
        super(parent);
        this.tag = "MmiStageSetShareMode";
        this.value = value;
        this.commandType = 0x2C84;
        this.cmdFlag = 91;
    }

    @Override
    public void sendRequest() {
        byte[] payload = new byte[]{(byte) opCode, 0, value};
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
            listenerMgr.notifySetShareModeStatus(status);
        } else {
            mStageCommand.setStatus(CommandStatus.NotSend);
        }
    }
}
