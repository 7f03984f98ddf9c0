/*
 * Queues a three-byte request of mode, level and value. It resolves the pending command by reply
 * status alone, without reading the reply body or id.
 */
package app.mmi3;

import app.listener2.MmiManager;
import app.packet2.Command;
import app.packet2.CommandStatus;
import java.io.ByteArrayOutputStream;

public class FindMeCommand extends MmiStageBase {

    private byte mode;
    private byte level;
    private byte value;

    public FindMeCommand(MmiManager listener, byte mode, byte level, byte value) {
        super(listener);
        this.respId = 0x2c01;
        this.packetType = 0x5b;
        this.mode = mode;
        this.level = level;
        this.value = value;
    }

    @Override
    public void start() {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // write(int) keeps only the low 8 bits, so a negative byte such as -1 is sent as 0xff.
        output.write(mode);
        output.write(level);
        output.write(value);
        byte[] params = output.toByteArray();
        Command command = new Command((byte) 0x5a, respId, params);
        queue.offer(command);
        pending.put(name, command);
    }

    @Override
    public void handleResp(int id, byte[] msg, byte status, int type) {
        logger.d(name, "RACE_FIND_ME resp status: " + status);
        Command command = pending.get(name);
        // Status 0 gives Success, any other status NotSend; no listener is notified.
        command.setStatus(status == 0 ? CommandStatus.Success : CommandStatus.NotSend);
    }
}
