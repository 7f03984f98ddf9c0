/*
 * Uses the blocks CompareStage left in packetBuffers and pendingBuffers, sends one hash query per
 * block keyed by its address, and clears ready on each block whose hash matches. Once the base
 * class reports all replies in, isCompleted counts what is left to write and chooses the skip for
 * the next stages.
 */
package commands;

import app.fota.util.HexUtil;
import app.fota3.AgentCommand;
import app.fota4.FotaStage;
import app.packet2.Command;
import app.packet2.CommandStatus;
import app.role.DeviceRole2;
import fota.FotaManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Asks the device for the SHA-256 of each block's flash range (0x0431): [n, per partition id,
 * type, address, size]; the reply echoes them from [7] and holds the hash at [18..49]. A block
 * whose hash matches the image's needs no write. When no block differs, the erase and the write
 * are skipped; when every block that differs is already erased, the erase is. The blocks that
 * differ are the writes to come (ackCounts[role]).
 */
public class ProgramStage extends FotaStage {
    protected int agentId = DeviceRole2.AGENT.getId();

    public ProgramStage(FotaManager owner) {
        super(owner);
        tag = "03_ComparePartition";
        expectedCmdId = 0x0431;
        respType = 93;
        responseType = AgentCommand.ComparePartition;
    }

    @Override
    public void initCommands() {
        try {
            // Nothing here fills packetBuffers, so it must already hold the blocks; with none, no
            // command is queued.
            for (PacketBuffer buffer : packetBuffers) {
                ByteArrayOutputStream payload = new ByteArrayOutputStream();
                payload.write(fotaTasks.length);
                for (int i = 0; i < fotaTasks.length; i++) {
                    payload.write(fotaTasks[i].id);
                    payload.write(fotaTasks[i].type);
                    payload.write(buffer.header);
                    payload.write(HexUtil.intToBytesLE(buffer.payloadSize));
                }
                // Each block's command is keyed by its address hex, so replies can come in any
                // order and still find their own command.
                enqueue(new Command((byte) 90, 0x0431, payload.toByteArray()), HexUtil.toHexString(buffer.header));
            }
        } catch (IOException e) {
            logger.e(e);
        }
    }

    @Override
    public boolean isCompleted() {
        if (!super.isCompleted()) {
            return false;
        }
        // Example: three blocks where block 1's hash matched; blocks 0 and 2 differ, ackCounts
        // becomes 2, and if both were marked erased the skip is Erase_stages.
        int differs = 0;
        boolean allErased = true;
        for (PacketBuffer buffer : packetBuffers) {
            if (buffer.ready) {
                differs++;
                allErased &= buffer.completed;
            }
        }
        ackCounts[agentId] = differs;
        // differs == 0 also leaves allErased true, so All_stages must be tested first.
        skipType = differs == 0 ? SkipType.All_stages : allErased ? SkipType.Erase_stages : SkipType.None;
        return true;
    }

    @Override
    public CommandStatus resolveRespStatus(int cmdId, byte[] resp, byte status, int respType) {
        logger.d(tag, "resp status: " + status);
        String key = HexUtil.toHexString(Arrays.copyOfRange(resp, 10, 14));
        Command command = cmdMap.get(key);
        if (command == null) {
            // A reply for an address this stage did not ask about.
            return CommandStatus.Sent;
        }
        if (status == 0) {
            PacketBuffer buffer = pendingBuffers.get(key);
            // On a match the block is no longer a write to come; a mismatch leaves ready as it
            // was.
            if (Arrays.equals(Arrays.copyOfRange(resp, 18, 50), buffer.checksum)) {
                buffer.ready = false;
            }
            command.setStatus(CommandStatus.Success);
        } else {
            // A non-zero status marks only this block's command as failed.
            command.setStatus(CommandStatus.Error);
        }
        return command.getStatus();
    }

    protected void enqueue(Command command, String key) {
        command.setTag(key);
        cmdQueue.offer(command);
        cmdMap.put(key, command);
    }
}
