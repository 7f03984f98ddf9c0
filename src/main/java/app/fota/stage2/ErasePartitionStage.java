/*
 * Splits the image into 4 KiB blocks and queues one command per block, keyed by the block's
 * address as little-endian hex. Replies are matched back by the echoed address and mark that
 * block's command Success or NotSend. WriteFlashStage reuses this loop and changes only the
 * command id and, through data, the bytes appended.
 */
package app.fota.stage2;

import app.fota.util.HexUtil;
import app.fota3.AgentCommand;
import app.link.DataPacket;
import app.packet2.Command;
import app.packet2.CommandStatus;
import app.task.BaseTask;
import fota.listener.FotaSession;
import model.PartitionInfo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Erases the image's length of the agent's FOTA partition, or of the partner's through the relay:
 * one 0x0404 a 4 KiB block, [1, partition id, type, address LE, size LE]. The reply echoes them
 * from [7], the address at [10..13].
 */
public class ErasePartitionStage extends BaseTask {
    protected final boolean partner;

    public ErasePartitionStage(FotaSession session, boolean partner) {
        super(session);
        this.name = "11_ErasePartition";
        this.commandId = 0x0404;
        this.moduleId = 0x5D;
        this.stage = partner ? AgentCommand.TwsErasePartition : AgentCommand.ErasePartition;
        this.partner = partner;
    }

    /**
     * What follows the block's size in the command: nothing here.
     */
    protected byte[] data(byte[] block) {
        return new byte[0];
    }

    @Override
    public void sendRequest() {
        // The partition comes from the helper for the same side, which QueryPartitionStage's reply
        // fills, so that query must have succeeded first.
        PartitionInfo partition = helper.getPartition(partner);
        byte[] image = helper.getImage(partner);
        // Example: a 0x2800-byte image gives offsets 0, 0x1000 and 0x2000, and the last block is
        // only 0x800 bytes, so its size field is 0x800.
        for (int offset = 0; offset < image.length; offset += 0x1000) {
            // The partition's start is stored as little-endian bytes; each block's address is that
            // start plus the block's offset.
            int address = HexUtil.bytesToIntLE(partition.address) + offset;
            byte[] block = Arrays.copyOfRange(image, offset, Math.min(offset + 0x1000, image.length));
            byte[] data = data(block);
            // Eleven fixed bytes (the constant 1, id, type, a 4-byte address, a 4-byte size),
            // written little-endian through the buffer's order and followed by data.
            Command cmd = new Command((byte) 0x5A, this.commandId, ByteBuffer.allocate(11 + data.length)
                    .order(ByteOrder.LITTLE_ENDIAN).put((byte) 1).put(partition.id).put(partition.type)
                    .putInt(address).putInt(block.length).put(data).array());
            cmd = partner ? new DataPacket(partnerHeader, cmd) : cmd;
            outbox.offer(cmd);
            // The key is the address's little-endian hex, the same form as bytes 10..13 of a
            // reply, so onResponse can find the command.
            commands.put(HexUtil.toHexString(HexUtil.intToBytesLE(address)), cmd);
        }
    }

    @Override
    public void onResponse(int commandId, byte[] payload, byte status, int len) {
        logger.d(name, "resp status: " + status);
        // A reply whose address matches no queued block is ignored; a nonzero status marks the
        // block NotSend.
        Command c = commands.get(HexUtil.toHexString(Arrays.copyOfRange(payload, 10, 14)));
        if (c != null) {
            c.setStatus(status == 0x00 ? CommandStatus.Success : CommandStatus.NotSend);
        }
    }
}
