/*
 * Fetches the user-set device name with identifier 0xF203 and reports it, decoded as UTF-8, under
 * AGENT, or under PARTNER when relay is set. queueCommand sends the identifier and a timeout value
 * of 100 under 0x0a00 and stores the command under tag, where handleResponse finds it to mark
 * Success.
 */
package app.mmi2;

import app.fota.util.HexUtil;
import app.listener.MmiStageManager;
import app.role.DeviceRole2;
import app.packet2.Command;
import app.packet2.CommandStatus;

import java.util.Arrays;

public class GetUserDeviceName extends BaseStage {
    /**
     * Protected, so RelayGetUserDeviceName sends the same identifier.
     */
    protected short commandId = (short) 0xF203;

    public GetUserDeviceName(MmiStageManager stageManager) {
        super(stageManager);
        cmdType = 0x0a00;
        packetFlag = 0x5B;
    }

    @Override
    public void queueCommand() {
        final byte[] cmdIdLE = HexUtil.shortToBytesLE(commandId);
        final byte[] timeoutLE = HexUtil.shortToBytesLE((short) 100);
        byte[] data = new byte[]{cmdIdLE[0], cmdIdLE[1], timeoutLE[0], timeoutLE[1]};
        Command cmd = new Command((byte) 0x5A, 0x0a00, data);
        commandQueue.offer(cmd);
        shakePackets.put(tag, cmd);
    }

    @Override
    public void handleResponse(int packetTag, byte[] payload, byte status, int cmdType) {
        logger.d(tag, "GetUserDeviceName " + (relay ? "Relay" : "") + " resp packet: " + HexUtil.toHexString(payload));
        // Stays empty when the reply length is zero, and listeners still receive the empty name.
        String info = "";

        if (packetTag != 0x0a00) {
            return;
        }


        // At least 8 bytes are needed to read the length field at offsets 6 and 7.
        if (payload.length < 7 + 1) {
            return;
        }

        // field: response_length
        short respLength = HexUtil.bytesToShort(payload[7], payload[6]);

        logger.d(tag, "GetUserDeviceName " + (relay ? "Relay" : "") + " resp length: " + respLength);
        Command cmd = shakePackets.get(tag);

        final int prefixLength = 8;
        if (respLength != 0) {
            // Copies respLength bytes starting at offset 8, so a length of 5 copies bytes 8 to 12.
            // Arrays.copyOfRange pads with zeros when that range runs past the end of the payload.
            byte[] nameBytes = Arrays.copyOfRange(payload, prefixLength, respLength + prefixLength);
            try {
                info = new String(nameBytes, "UTF-8");
            } catch (Exception ex) {
                logger.e(ex);
                info = HexUtil.printableText(nameBytes);
            }
        }
        listenerManager.notifyDetailed(relay ? DeviceRole2.PARTNER.getId() :
                DeviceRole2.AGENT.getId(), true, false, info);

        // Success is recorded for any reply that passes the tag and size checks, but the success
        // flag is not set here.
        cmd.setStatus(CommandStatus.Success);
        this.status = 0;
    }
}
