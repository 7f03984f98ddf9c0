/*
 * Queries a two-byte command id through the base class's newCommand. It accepts only a reply
 * declaring a 12-byte body, which it copies out and hands to the listener.
 */
package app.mmi3;

import app.fota.util.HexUtil;
import app.listener2.MmiManager;
import app.role.DeviceRole2;
import app.packet2.Command;
import app.packet2.CommandStatus;

public class DeviceInfoCommand extends MmiStageBase {

    protected int commandId = 0xe1e0;
    protected DeviceRole2 role = DeviceRole2.AGENT;

    public DeviceInfoCommand(MmiManager listener) {
        super(listener);
    }

    @Override
    public void start() {
        Command command = newCommand(HexUtil.shortToBytesLE((short) commandId));
        queue.offer(command);
        pending.put(name, command);
    }

    @Override
    public void handleResp(int commandId, byte[] packet, byte status, int type) {
        // The body length comes from bytes 6 and 7; any value other than 12 marks the command
        // NotSend without notifying.
        short len = HexUtil.bytesToShort(packet[7], packet[6]);
        logger.d(name, "resp length: " + len);

        Command command = pending.get(name);
        if (len == 12) {
            byte[] data = new byte[len];
            // The body starts at byte 8, so an accepted reply must be at least 20 bytes long.
            System.arraycopy(packet, 8, data, 0, data.length);
            succeeded = true;
            resultCode = 0;
            command.setStatus(CommandStatus.Success);
            listener.notifyRawData(data);
        } else {
            command.setStatus(CommandStatus.NotSend);
        }
    }
}
