/*
 * Wraps an already framed packet as a stage. The constructor splits out its type, response id and
 * body, start queues them, and a reply with the same id is forwarded raw to the listener.
 */
package app.mmi3;

import app.fota.util.HexUtil;
import app.listener2.MmiManager;
import app.packet2.Command;
import app.packet2.CommandStatus;

public class CommonStageCommand extends MmiStageBase {

    private byte type;
    private byte[] payload;

    public CommonStageCommand(MmiManager listener, byte[] packet, byte packetType) {
        super(listener);
        // Bytes 4 and 5 give the response id and bytes 6 onward the payload; a packet shorter than
        // 6 bytes throws on the negative array size.
        this.respId = HexUtil.bytesToShort(packet[5], packet[4]);
        this.type = packet[1];
        this.packetType = packetType;
        payload = new byte[packet.length - 6];
        System.arraycopy(packet, 6, payload, 0, payload.length);
    }

    @Override
    public void start() {
        Command command = new Command(type, respId, payload);
        queue.offer(command);
        pending.put(name, command);
    }

    @Override
    public void handleResp(int id, byte[] msg, byte status, int type) {
        logger.d(name, "MmiStageCommon resp: " + HexUtil.toHexString(msg));
        if (respId != id) {
            return;
        }
        Command command = pending.get(name);
        command.setStatus(CommandStatus.Success);
        succeeded = true;
        resultCode = 0;
        listener.notifyDataReceived(msg);
    }
}
