/*
 * Builds the block list that the later stages share through packetBuffers and pendingBuffers, then
 * sends one erase-status query and records the answer on those blocks. initCommands must run
 * first, since it both reads the image and sets the counters; resolveRespStatus only marks blocks
 * already in the list and leaves the failure handling to updateCommandState.
 */
package commands;

import app.fota.util.HexUtil;
import app.fota3.AgentCommand;
import app.fota4.FotaStage;
import app.packet2.Command;
import app.packet2.CommandStatus;
import app.role.DeviceRole2;
import fota.FotaManager;
import model.PartitionInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;

/**
 * Reads the image into 4 KiB blocks (flash address LE from the partition's start, data, SHA-256)
 * and asks the device which of them are already erased (0x0433): [n, per partition id, type,
 * address, length]. The reply holds the bitmap length (2 bytes LE) at [18] and the bitmap from
 * [20], one bit per block, first block in the top bit, 1 = erased. An erased block needs no erase;
 * when all are, the hash compare and the erase are skipped. Until the compare, every block counts
 * as one to write (ackCounts[role]) and none as one to erase (retryCounts[role]).
 */
public class CompareStage extends FotaStage {
    protected int agentId = DeviceRole2.AGENT.getId();
    private final InputStream image;

    public CompareStage(FotaManager owner, InputStream image) {
        super(owner);
        tag = "02_GetEraseStatus";
        expectedCmdId = 0x0433;
        respType = 93;
        responseType = AgentCommand.GetEraseStatus;
        this.image = image;
    }

    @Override
    public void initCommands() {
        packetBuffers = new LinkedList<>();
        pendingBuffers = new LinkedHashMap<>();
        // Every block address, and every partition entry in the query below, counts from the first
        // partition's start; the other entries reuse it.
        int address = HexUtil.bytesToIntLE(fotaTasks[0].address);
        try {
            ByteArrayOutputStream read = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int n; (n = image.read(chunk)) > 0; ) {
                read.write(chunk, 0, n);
            }
            byte[] data = read.toByteArray();
            // A 10000-byte image gives blocks at offsets 0, 4096 and 8192 with sizes 4096, 4096
            // and 1808; the last block is never padded.
            for (int offset = 0; offset < data.length; offset += 4096) {
                int size = Math.min(4096, data.length - offset);
                byte[] blockAddress = HexUtil.intToBytesLE(address + offset);
                PacketBuffer buffer = new PacketBuffer(blockAddress, Arrays.copyOfRange(data, offset, offset + size), size);
                packetBuffers.add(buffer);
                // The key is the hex of the little-endian address, the same text ProgramStage
                // builds from reply bytes 10 to 13, so both must keep this format.
                pendingBuffers.put(HexUtil.toHexString(blockAddress), buffer);
            }
            retryCounts[agentId] = 0;
            ackCounts[agentId] = packetBuffers.size();

            ByteArrayOutputStream payload = new ByteArrayOutputStream();
            payload.write(fotaTasks.length);
            for (PartitionInfo task : fotaTasks) {
                payload.write(task.id);
                payload.write(task.type);
                payload.write(HexUtil.intToBytesLE(address));
                // The length is in whole blocks, so the 10000-byte image above is queried as 12288
                // bytes.
                payload.write(HexUtil.intToBytesLE(packetBuffers.size() * 4096));
            }
            enqueue(new Command((byte) 90, 0x0433, payload.toByteArray()));
        } catch (IOException e) {
            logger.e(e);
        }
    }

    @Override
    public CommandStatus resolveRespStatus(int cmdId, byte[] resp, byte status, int respType) {
        logger.d(tag, "resp status: " + status);
        if (status == 0) {
            int erased = 0;
            // Bit i is byte 20 + i/8 masked with 0x80 >> i%8: block 0 tests resp[20] & 0x80, block
            // 9 tests resp[21] & 0x40.
            for (int i = 0; i < packetBuffers.size(); i++) {
                if ((resp[20 + i / 8] & (0x80 >> (i % 8))) != 0) {
                    packetBuffers.get(i).completed = true;
                    erased++;
                }
            }
            // An empty image has no blocks, so erased (0) equals the size (0) and the compare and
            // erase are skipped too.
            if (erased == packetBuffers.size()) {
                skipType = SkipType.CompareErase_stages;
            }
        }
        return updateCommandState(status);
    }

    protected void enqueue(Command command) {
        cmdQueue.offer(command);
        cmdMap.put(tag, command);
    }
}
