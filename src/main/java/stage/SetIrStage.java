package stage;

import app.fota.util.HexUtil;
import app.mmi4.MmiManager;
import app.mmi5.SetPriorityTask;
import app.packet2.Command;
import app.packet2.CommandStatus;

/**
 * Turns in-ear detection (auto play/pause) on or off: 0x2C84 with module 2 (LE) and 1 or 0.
 */
public class SetIrStage extends SetPriorityTask {
    final short opCode = 2;
    byte value;

    public SetIrStage(MmiManager parent, boolean isEnable) {
        super(parent);
        this.tag = "MmiStageSetInearEnable";
        this.value = (byte) (isEnable ? 1 : 0);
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
            // The listener hears the value that was set.
            listenerMgr.notifyIrOnOff(value);
        } else {
            mStageCommand.setStatus(CommandStatus.NotSend);
        }
    }
}
