/*
 * Reads the auto power-off switch and timeout and reports both to the listener manager, using the
 * same queue-then-look-up-by-tag flow as the other 0x2C83 status stages, here with opcode 1.
 */
package app.mmi5;

import app.fota.util.HexUtil;
import app.mmi4.MmiManager;
import app.packet2.Command;
import app.packet2.CommandStatus;

public class AutoPowerOffStatusStage extends SetPriorityTask {


    short opCode = 1;

    public AutoPowerOffStatusStage(MmiManager parent) {
        super(parent);
        this.tag = "MmiStageGetAutoPowerOffStatus";
        commandType = 0x2C83;
        cmdFlag = 91;
    }

    @Override
    public void sendRequest() {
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
        // Needs 13 bytes to read indexes 9 to 12; any mismatch marks the command NotSend, clears
        // waitingResp and sets lastStatus to -1.
        if (commandType != this.commandType || payload.length < 13 || payload[7] != ((byte) (opCode & 255)) || payload[8] != ((byte) ((opCode >> 8) & 255))) {
            mStageCommand.setStatus(CommandStatus.NotSend);
            waitingResp = false;
            this.lastStatus = -1;
            return;
        }
        // Bytes 9 and 10 are not masked, so a negative byte sign-extends; the listener later
        // receives only the low byte, which is payload[9].
        int onOff = payload[9] + (payload[10] << 8);
        // The timeout is read little-endian and unsigned: bytes 0x2C and 0x01 give 44 + 256 = 300.
        int time = (payload[11] & 255) + ((payload[12] << 8) & 65280);
        if (status == 0) {
            mStageCommand.setStatus(CommandStatus.Success);
            // When the switch reads zero, the timeout is reported as 0 whatever bytes 11 and 12
            // hold.
            if (onOff == 0) {
                listenerMgr.notifyAutoPowerOffStatus((byte) onOff, 0);
            } else {
                listenerMgr.notifyAutoPowerOffStatus((byte) onOff, time);
            }
        } else {
            mStageCommand.setStatus(CommandStatus.NotSend);
        }
    }
}
