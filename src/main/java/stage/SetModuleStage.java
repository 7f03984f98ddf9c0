/*
 * Base for the single-module sets: a subclass passes its tag, module number and value bytes, and
 * decides only what onSet reports. The command goes into commandMap under the tag, where
 * handleResponse finds it again. A matching reply with status 0 marks Success and calls onSet; any
 * other status marks NotSend.
 */
package stage;

import app.fota.util.HexUtil;
import app.mmi4.MmiManager;
import app.mmi5.SetPriorityTask;
import app.packet2.Command;
import app.packet2.CommandStatus;

/**
 * A set of one module: 0x2C84 with the module (LE) and its value bytes. The reply must echo the
 * module in bytes 7-8; on success the stage tells its listener through onSet.
 */
public abstract class SetModuleStage extends SetPriorityTask {
    final short opCode;
    /**
     * Kept as passed, so a caller that hands in an array, as ShortValueStage does, shares it.
     */
    final byte[] data;

    protected SetModuleStage(MmiManager parent, String tag, int opCode, byte... data) {
        super(parent);
        this.tag = tag;
        this.opCode = (short) opCode;
        this.data = data;
        this.commandType = 0x2C84;
        this.cmdFlag = 91;
    }

    /** The device took the value: tell the listener */
    protected abstract void onSet(byte status);

    @Override
    public void sendRequest() {
        // Module 1 with values 01 00 2C 01 gives 01 00 01 00 2C 01.
        byte[] payload = new byte[2 + data.length];
        System.arraycopy(HexUtil.shortToBytesLE(opCode), 0, payload, 0, 2);
        System.arraycopy(data, 0, payload, 2, data.length);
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
            // A reply under 9 bytes also ends here: the length test runs first, so bytes 7 and 8
            // are never read past the end.
            mStageCommand.setStatus(CommandStatus.NotSend);
            waitingResp = false;
            this.lastStatus = -1;
            return;
        }
        if (status == 0) {
            mStageCommand.setStatus(CommandStatus.Success);
            onSet(status);
        } else {
            mStageCommand.setStatus(CommandStatus.NotSend);
        }
    }
}
