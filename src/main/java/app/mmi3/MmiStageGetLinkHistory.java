/*
 * Requests the device's link history and passes the records to the listener. The request is
 * command 11398 with an empty payload. isExpectedResp accepts only channel 91 replies with that id
 * whose byte 7 is 2, byte 8 is 1 and byte 9 is 0. This keeps them apart from the pairing-mode
 * query, which uses the same id. onResponse reads the record count at byte 10 and then cuts fixed
 * 37-byte records.
 */
package app.mmi3;

import app.packet2.Command;
import app.packet2.CommandStatus;
import app.listener2.MmiManager;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import app.fota.util.HexUtil;

public class MmiStageGetLinkHistory extends MmiStageBase {
    final short historyType = 1;
    final byte historyFlag = 2;

    public MmiStageGetLinkHistory(MmiManager manager) {
        super(manager);

        stageName = "MmiStageGetLinkHistory";
        commandId = 11398;
        responseType = 91;
    }

    @Override
    public void sendRequest() {
        byte[] payload = new byte[] {
        };
        Command cmd = new Command((byte) 90, commandId, payload);
        queue.offer(cmd);
        commands.put(stageName, cmd);
    }

    @Override
    public boolean isExpectedResp(int eventId, int channel, byte[] packet) {
        if (channel == this.responseType && eventId == this.commandId) {
            if (packet.length < 9) {
                return false;
            } else if (packet[7] != historyFlag) {
                return false;
            } else if (packet[8] == this.historyType && packet[9] == 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onResponse(int eventId, byte[] packet, byte status, int channel) {
        logger.d(stageName, "resp packet: " + HexUtil.toHexString(packet));
        Command cmd = commands.get(stageName);
        if (status == 0) {
            // The count is at byte 10 and records start at byte 11. A count of 2 gives records at
            // bytes 11–47 and 48–84. The count is a signed byte, so a negative value gives no
            // records. copyOfRange zero-pads a record that runs past the packet end.
            int k = 10;
            byte dataSize = packet[k++];
            // Each history entry is 37 bytes long
            List<byte[]> histories = new LinkedList<>();
            for (int i = 0; i < dataSize; i ++) {
                byte[] data = Arrays.copyOfRange(packet, k, k + 37);
                k += 37;
                histories.add(data);
            }
            cmd.setStatus(CommandStatus.Success);
            done = true;
            listener.notifyLinkHistory(dataSize, histories);
        } else {
            cmd.setStatus(CommandStatus.NotSend);
        }
    }
}
