/*
 * Queues one fixed three-byte request. On reply, it checks the echoed sub-identifier, then marks
 * the pending command as succeeded or to be resent. start must run first, because handleResp looks
 * up the command that start stored in pending under this stage's name.
 */
package app.mmi3;

import app.listener2.MmiManager;
import app.packet2.Command;
import app.packet2.CommandStatus;
import java.io.ByteArrayOutputStream;

public class AncOffCommand extends MmiStageBase {

    public AncOffCommand(MmiManager listener) {
        super(listener);
        this.respId = 0xe06;
        this.packetType = 0x5b;
    }

    @Override
    public void start() {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Payload is 0, 11, 1; the reply is accepted only if msg[7] echoes the 11.
        output.write(0);
        output.write(11);
        output.write(1);

        byte[] params = output.toByteArray();
        Command command = new Command((byte) 0x5a, respId, params);
        queue.offer(command);
        pending.put(name, command);
    }

    @Override
    public void handleResp(int id, byte[] msg, byte status, int type) {
        byte subId = msg[7];
        Command command = pending.get(name);
        if (subId != 0xb) {
            succeeded = false;
            resultCode = -1;
            command.setStatus(CommandStatus.NotSend);
            return;
        }
        logger.d(name, "MmiStageAncOff resp status: " + status);
        // A refusal is retried, then fails through the manager's stop.
        if (status == 0) {
            // Only an accepted status of 0 reaches the listener.
            listener.notifyDeviceStatus(status);
        }
        command.setStatus(status == 0 ? CommandStatus.Success : CommandStatus.NotSend);
    }
}
