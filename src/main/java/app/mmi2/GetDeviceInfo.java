/*
 * Sends a device-information request with identifier 0xF500. When the reply reports a length of
 * exactly 44, it pulls two 20-byte text fields from the reply and passes them to listeners along
 * with the stored role. queueCommand files the command in shakePackets under tag, and
 * handleResponse reads it back under that same tag to set its status.
 */
package app.mmi2;

import app.fota.util.HexUtil;
import app.listener.MmiStageManager;
import app.role.DeviceRole2;
import app.packet2.Command;
import app.packet2.CommandStatus;

import java.util.Arrays;

public class GetDeviceInfo extends BaseStage {
    /**
     * Subclasses reuse this identifier, and the relay variant replaces role with PARTNER.
     */
    protected int commandId = 0xF500;
    protected DeviceRole2 role = DeviceRole2.AGENT;

    public GetDeviceInfo(MmiStageManager stageManager) {
        super(stageManager);
    }

    @Override
    public void queueCommand() {
        Command cmd = buildCommand(HexUtil.shortToBytesLE((short) commandId));
        commandQueue.offer(cmd);
        shakePackets.put(tag, cmd);
    }



    @Override
    public void handleResponse(int packetTag, byte[] payload, byte status, int cmdType) {
        // The length comes from payload bytes 2 and 3. A reply with any length other than 44 is
        // dropped before the command status is touched.
        short respLength = HexUtil.bytesToShort(payload[3], payload[2]);
        logger.d(tag, "resp length: " + respLength);


        if(respLength != 44) {
            return;
        }

        Command cmd = shakePackets.get(tag);
        if (respLength > 40) {
            // The left field covers offsets 8 to 27 and the right field covers offsets 28 to 47.
            byte[] leftChannelMac = Arrays.copyOfRange(payload, 8, 8 + 20);
            byte[] rightChannelMac = Arrays.copyOfRange(payload, 8 + 20, 8 + 20 * 2);
            String leftAddr = HexUtil.printableText(leftChannelMac);
            String rightAddr = HexUtil.printableText(rightChannelMac);

            this.success = true;
            this.status = 0;
            cmd.setStatus(CommandStatus.Success);

            listenerManager.notifyRequestInfo(role, leftAddr, rightAddr);
        }else{
            cmd.setStatus(CommandStatus.NotSend);
        }
    }
}
