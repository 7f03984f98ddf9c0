package stage;

import app.fota.util.HexUtil;
import app.mmi4.MmiManager;
import app.mmi5.SetPriorityTask;
import app.packet2.Command;
import app.packet2.CommandStatus;

/**
 * Sets auto power off: 0x2C84 with module 1 (LE), then on/off and the time in seconds, each two
 * bytes little-endian, in the layout the get's reply carries them.
 */
public class SetAutoPowerOffStage extends SetPriorityTask {
    final short opCode = 1;
    boolean isEnable;
    int value;

    public SetAutoPowerOffStage(MmiManager parent, boolean isEnable, int value) {
        super(parent);
        this.tag = "MmiStageSetAutoPowerOff";
        this.isEnable = isEnable;
        this.value = value;
        this.commandType = 0x2C84;
        this.cmdFlag = 91;
    }

    @Override
    public void sendRequest() {
        byte[] time = HexUtil.shortToBytesLE((short) value);
        byte[] payload = new byte[]{(byte) opCode, 0, (byte) (isEnable ? 1 : 0), 0, time[0], time[1]};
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
            listenerMgr.notifySetAutoPowerOffStatus(status);
        } else {
            mStageCommand.setStatus(CommandStatus.NotSend);
        }
    }
}
