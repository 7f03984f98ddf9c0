/*
 * Reads the voice assistant index stored under NV key 0xF2EA. queueCommand builds the read,
 * sendPacket queues it under the stage's tag, and handleResponse reports the index to the
 * listeners as the agent's or partner's role. The subclass overrides only sendPacket.
 */
package app.mmi2;

import app.fota.util.HexUtil;
import app.listener.MmiStageManager;
import app.packet2.Command;
import app.packet2.CommandStatus;
import app.role.DeviceRole2;

/**
 * Reads the voice assistant index (NV key 0xF2EA); a one-byte value is the index, anything else
 * reports that no index is set.
 */
public class GetVaIndexStage extends BaseStage {

    public GetVaIndexStage(MmiStageManager manager) {
        super(manager);
        tag = "MmiStageGetVaIndex";
        cmdType = 0x0a00;
        packetFlag = 0x5B;
    }

    @Override
    public void queueCommand() {
        // NV key 0xF2EA and a read length of 100, both little-endian.
        sendPacket(new Command((byte) 0x5A, 0x0a00, new byte[]{(byte) 0xEA, (byte) 0xF2, 100, 0}));
    }

    protected void sendPacket(Command cmd) {
        commandQueue.offer(cmd);
        shakePackets.put(tag, cmd);
    }

    @Override
    public void handleResponse(int packetTag, byte[] payload, byte status, int cmdType) {
        logger.d(tag, "MmiStageGetVaIndex " + (relay ? "Relay" : "") + " resp packet: " + HexUtil.toHexString(payload));
        if (packetTag != 0x0a00 || payload.length < 8) {
            // Other replies, or replies shorter than the header, leave the status unchanged.
            return;
        }
        // Bytes 6..7 give the length of the value that follows the 8-byte header.
        short length = HexUtil.bytesToShort(payload[7], payload[6]);
        byte role = (relay ? DeviceRole2.PARTNER : DeviceRole2.AGENT).getId();
        // Only a one-byte value with nothing after it is taken as the index. A 9-byte reply with
        // length 1 reports payload[8]. Any other length reports false with -1.
        if (length == 1 && payload.length == 9) {
            listenerManager.notifyThreeValues(role, true, payload[8]);
        } else {
            listenerManager.notifyThreeValues(role, false, (byte) -1);
        }
        // A well-formed reply counts as success even when it reports no index.
        shakePackets.get(tag).setStatus(CommandStatus.Success);
        this.status = 0;
    }
}
