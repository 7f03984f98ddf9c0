/*
 * Reads a one-byte index from nvkey -3350 and reports it to the listener under the agent or
 * partner role. The request is command 2560 with a payload of the nvkey id and then length 100,
 * both little-endian shorts. In the reply, bytes 6–7 give the returned length. Length 1 yields the
 * index at byte 8; any other accepted reply reports failure with index -1.
 */
package app.mmi3;

import app.packet2.Command;
import app.packet2.CommandStatus;
import app.listener2.MmiManager;
import app.role.DeviceRole2;
import app.fota.util.HexUtil;

public class MmiStageGetVaIndex extends MmiStageBase {

    /**
     * Stored as a signed short; its little-endian bytes are the first two payload bytes.
     */
    private final short vaNvkeyId = -3350;

    public MmiStageGetVaIndex(MmiManager manager) {
        super(manager);
        commandId = 2560;
        responseType = 91;
    }

    @Override
    public void sendRequest() {
        byte[] nvkeyBytes = HexUtil.shortToBytesLE(vaNvkeyId);
        byte[] lengthBytes = HexUtil.shortToBytesLE((short) 100);
        byte[] payload = new byte[]{
                nvkeyBytes[0], nvkeyBytes[1],
                lengthBytes[0], lengthBytes[1],
        };
        Command cmd = new Command((byte) 90, 2560, payload);
        this.queue.offer(cmd);
        this.commands.put(this.stageName, cmd);
    }

    @Override
    public void onResponse(int eventId, byte[] packet, byte status, int channel) {
        logger.d(this.stageName, "MmiStageGetVaIndex " + (this.relay ? "Relay" : "") + " resp packet: " + HexUtil.toHexString(packet));
        if (eventId != 2560) {
            return;
        }
        short length = HexUtil.bytesToShort(packet[7], packet[6]);
        // Goes on only when the length is 0 or the packet is exactly 9 bytes. For example, length
        // 1 in a 9-byte packet passes, while length 2 in a 10-byte packet is dropped and the stage
        // stays pending.
        if (length != 0 && packet.length != 9) {
            return;
        }
        logger.d(this.stageName, "MmiStageGetVaIndex " + (this.relay ? "Relay" : "") + " nvkeyLength: " + length);
        if (length == 1) {
            byte index = packet[8];
            this.listener.notifyTaskResult(this.relay ? DeviceRole2.PARTNER.getId() : DeviceRole2.AGENT.getId(), true, index);
        } else {
            this.listener.notifyTaskResult(this.relay ? DeviceRole2.PARTNER.getId() : DeviceRole2.AGENT.getId(), false, (byte) -1);
        }

        // Success is set even when failure was reported, because the device did reply.
        this.commands.get(stageName).setStatus(CommandStatus.Success);
        this.done = true;
        this.result = 0;
    }


}
