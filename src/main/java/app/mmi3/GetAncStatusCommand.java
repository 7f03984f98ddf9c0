/*
 * Queries the state of module 5 and, from a matching reply, reports a filter byte and a 16-bit
 * value to the listener. Replies with another id or module id are dropped without changing the
 * command status. A nonzero byte 8 marks the command NotSend.
 */
package app.mmi3;

import app.fota.util.HexUtil;
import app.listener2.MmiManager;
import app.packet2.Command;
import app.packet2.CommandStatus;

public class GetAncStatusCommand extends MmiStageBase {

    final short moduleId = 5; // ANC

    public GetAncStatusCommand(MmiManager listener) {
        super(listener);
        this.respId = 0x901;
        this.packetType = 0x5b;
    }

    @Override
    public void start() {
        byte[] params = HexUtil.shortToBytesLE(moduleId);
        Command command = new Command((byte) 0x5a, respId, params);
        queue.offer(command);
        pending.put(name, command);
    }

    @Override
    public void handleResp(int id, byte[] msg, byte status, int type) {
        logger.d(name, "MmiStageGetAncStatus resp packet: " + HexUtil.toHexString(msg));

        Command command = pending.get(name);
        if (id != respId) {
            return;
        }

        if (msg[8] != 0) {
            command.setStatus(CommandStatus.NotSend);
            return;
        }
        // Module id comes from reply bytes 6 and 7 and must equal the 5 that start sent.
        short moduleId = HexUtil.bytesToShort(msg[7], msg[6]);
        logger.d(name, "module id = " + moduleId);
        if (moduleId != 5) {
            return;
        }
        succeeded = true;
        resultCode = 0;
        command.setStatus(CommandStatus.Success);

        byte filter = msg[9];
        short v = 100;
        // Replies shorter than 12 bytes report the default 100; longer ones read bytes 10 and 11.
        if (msg.length >= 12) {
            v = HexUtil.bytesToShort(msg[11], msg[10]);
            listener.notifyValueChanged(filter, v);
        } else {
            listener.notifyValueChanged(filter, v);
        }
    }
}
