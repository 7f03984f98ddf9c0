/*
 * Reads the record stored under NV key 0xE18C and passes its bytes to the listeners through
 * notifyData. buildCommand turns the key into the read request. handleResponse checks the length
 * in the header against the reply's size before passing the record on.
 */
package app.mmi2;

import app.fota.util.HexUtil;
import app.listener.MmiStageManager;
import app.packet2.Command;
import app.packet2.CommandStatus;

import java.util.Arrays;

/**
 * Reads the ANC record (NV key 0xE18C, the key the ANC setting is saved under) so that a save keeps
 * the record's other bits.
 */
public class ReadAncNvStage extends BaseStage {

    public ReadAncNvStage(MmiStageManager manager) {
        super(manager);
        tag = "MmiStageReadAncNv";
    }

    @Override
    public void queueCommand() {
        // The key goes in little-endian: {0x8C, 0xE1}.
        Command cmd = buildCommand(HexUtil.shortToBytesLE((short) 0xE18C));
        commandQueue.offer(cmd);
        shakePackets.put(tag, cmd);
    }

    @Override
    public void handleResponse(int packetTag, byte[] payload, byte status, int cmdType) {
        logger.d(tag, "MmiStageReadAncNv resp packet: " + HexUtil.toHexString(payload));
        Command cmd = shakePackets.get(tag);
        // A reply shorter than the header counts as length 0 and so fails.
        short len = payload.length < 8 ? 0 : HexUtil.bytesToShort(payload[7], payload[6]);
        // Length 3 needs at least 11 bytes. A zero or negative length fails.
        if (len > 0 && payload.length >= 8 + len) {
            cmd.setStatus(CommandStatus.Success);
            this.status = 0;
            // Only bytes 8..8+len are passed on; any trailing bytes are ignored.
            listenerManager.notifyData(Arrays.copyOfRange(payload, 8, 8 + len));
        } else {
            cmd.setStatus(CommandStatus.NotSend);
            this.status = -1;
        }
    }
}
