/*
 * Read stage for the ANC record. sendRequest queues one 0x0A00 command under the stage's tag.
 * handleResponse either rejects the reply, marking the command NotSend, setting lastStatus to -1
 * and clearing waitingResp, or copies the record out, marks Success and hands the bytes to the
 * listener.
 */
package stage;

import app.fota.util.HexUtil;
import app.mmi4.MmiManager;
import app.mmi5.SetPriorityTask;
import app.packet2.Command;
import app.packet2.CommandStatus;

/**
 * Reads the 12-byte ANC record at NV key 0xE1E0, the key AncDeviceControl saves it to: 0x0A00 with
 * the key and a read length of 100, both little-endian. The reply gives the length in bytes 6-7 and
 * the data from byte 8; it carries no status byte.
 */
public class GetDataStage extends SetPriorityTask {
    final short nvKey = (short) 0xE1E0;

    public GetDataStage(MmiManager parent) {
        super(parent);
        this.tag = "MmiStageReadAncNv";
        this.commandType = 0x0A00;
        this.cmdFlag = 91;
    }

    @Override
    public void sendRequest() {
        byte[] key = HexUtil.shortToBytesLE(nvKey);
        byte[] length = HexUtil.shortToBytesLE((short) 100);
        Command defaultSend = new Command((byte) 0x5A, commandType, new byte[]{key[0], key[1], length[0], length[1]});
        commandQueue.offer(defaultSend);
        commandMap.put(tag, defaultSend);
    }

    @Override
    public void handleResponse(int commandType, byte[] payload, byte status, int len) {
        logger.d(tag, "resp packet: " + HexUtil.toHexString(payload));
        Command mStageCommand = commandMap.get(tag);
        // A payload shorter than 8 bytes yields length 0, which the check below rejects, so the
        // reads of bytes 6 and 7 never go out of range.
        short length = payload.length < 8 ? 0 : HexUtil.bytesToShort(payload[7], payload[6]);
        // Only the 12-byte record is an answer.
        if (commandType != this.commandType || length != 12 || payload.length < 20) {
            // The reject path clears waitingResp; the success path below does not touch it.
            mStageCommand.setStatus(CommandStatus.NotSend);
            waitingResp = false;
            this.lastStatus = -1;
            return;
        }
        // The check payload.length >= 20 ensures that bytes 8 to 19 exist for the 12-byte copy.
        byte[] data = new byte[length];
        System.arraycopy(payload, 8, data, 0, data.length);
        // The status parameter is not consulted; acceptance rests on the command type and the
        // length alone.
        mStageCommand.setStatus(CommandStatus.Success);
        this.lastStatus = 0;
        listenerMgr.notifyDeviceData(data);
    }
}
