/*
 * Queues a fixed three-byte body (0x00, 0x0B, 0x01) under cmdId 3590 and records the command in
 * pending under the inherited tag. It then sets that command's status from a reply whose byte 7
 * echoes 0x0B.
 */
package anc.command;

import lorvevel.anc.AncManager;

import app.packet2.Command;
import app.packet2.CommandStatus;

import java.io.ByteArrayOutputStream;

public class AncOffStage extends AncStage {

    public AncOffStage(AncManager manager) {
        super(manager);
        cmdId = 3590;
        cmdType = 91;
    }

    @Override
    public void buildCommand() {
        ByteArrayOutputStream inputBuffer = new ByteArrayOutputStream();
        inputBuffer.write(0x00);
        inputBuffer.write(0x0B);
        inputBuffer.write(0x01);

        byte[] body = inputBuffer.toByteArray();
        Command cmd = new Command((byte) 90, cmdId, body);

        // Kept in pending under tag so that onResponse can find this same Command.
        queue.offer(cmd);
        pending.put(tag, cmd);
    }

    @Override
    public void onResponse(int cmdId, byte[] body, byte status, int packetId) {
        // Replies whose byte 7 is not 0x0B are ignored. Status 0 marks the command Success, and
        // any other status marks it NotSend.
        if(body[7] != 0x0B) return;
        logger.debug(tag, "AncStageAncOff resp status: "+status);
        pending.get(tag).setStatus(status == 0 ? CommandStatus.Success : CommandStatus.NotSend);
    }
}
