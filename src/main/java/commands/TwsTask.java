/*
 * Turns the blocks that ProgramStage left marked ready into write commands carrying the block
 * data, one per block and keyed by its address, and matches each reply back to its block's command
 * by the address it echoes.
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
 * Writes each block that differs from the flash (0x0402): [n, per partition id, type, address,
 * size], then the block's data. The reply echoes them from [7], the address at [10..13].
 * ackCounts[role] holds the number of writes, which the progress is measured against.
 */
public class TwsTask extends FotaStage {
    protected int agentId = DeviceRole2.AGENT.getId();

    public TwsTask(FotaManager owner) {
        super(owner);
        tag = "12_WriteFlash";
        expectedCmdId = 0x0402;
        respType = 93;
        responseType = AgentCommand.WriteFlash;
    }

    @Override
    public void initCommands() {
        // The count is rebuilt from the ready blocks, so ProgramStage's value is replaced by the
        // same number when no block changed in between.
        ackCounts[agentId] = 0;
        try {
            for (PacketBuffer buffer : packetBuffers) {
                // A block whose flash hash matched is skipped; with no ready block the stage
                // queues nothing and ackCounts stays 0.
                if (!buffer.ready) {
                    continue;
                }
                ByteArrayOutputStream payload = new ByteArrayOutputStream();
                payload.write(fotaTasks.length);
                for (int i = 0; i < fotaTasks.length; i++) {
                    payload.write(fotaTasks[i].id);
                    payload.write(fotaTasks[i].type);
                    payload.write(buffer.header);
                    payload.write(HexUtil.intToBytesLE(buffer.payloadSize));
                }
                // The data follows once, after the entries of all partitions.
                payload.write(buffer.payload);
                enqueue(new Command((byte) 90, 0x0402, payload.toByteArray()), HexUtil.toHexString(buffer.header));
                ackCounts[agentId]++;
            }
        } catch (IOException e) {
            logger.e(e);
        }
    }

    @Override
    public CommandStatus resolveRespStatus(int cmdId, byte[] resp, byte status, int respType) {
        logger.d(tag, "resp status: " + status);
        Command command = cmdMap.get(HexUtil.toHexString(Arrays.copyOfRange(resp, 10, 14)));
        // A reply with an unknown address leaves the commands untouched.
        if (command == null) {
            return CommandStatus.Sent;
        }
        // states 0, -48 and -47 count as success
        command.setStatus(status == 0 || status == -48 || status == -47 ? CommandStatus.Success : CommandStatus.Error);
        return command.getStatus();
    }

    protected void enqueue(Command command, String key) {
        command.setTag(key);
        cmdQueue.offer(command);
        cmdMap.put(key, command);
    }
}
