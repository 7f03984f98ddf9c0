/*
 * Splits the agent update stream into 4 KB blocks addressed upward from getAgentMaxSize, asks the
 * device for the erase status of that range, and marks each block erased or not from the returned
 * bitmaps. sendRequest rebuilds blocks and queues one status command per erase-block-sized span,
 * plus one for any remainder. Each command is keyed by hex address plus role byte. handleResponse
 * completes the matching command and, for role 0x00, appends its bitmap and adds its bit count.
 * Once every command is complete, isCompleted parses the collected bits and picks which later
 * stages to skip.
 */
package app.fota.stage;

import app.fota.FotaStage;
import app.fota.RaceFotaManager;
import app.fota.StageSkip.SkipType;
import app.fota.util.HexUtil;
import app.session.PartitionStatusCommand;
import app.packet.Packet;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;

public class GetEraseStatusStage extends FotaStage {


    private int expectedResponses = 0;
    private int receivedResponses = 0;
    private int pendingCount = 0;
    /**
     * Concatenated bitmaps of all role 0x00 replies, in arrival order; parseEraseStatus reads them
     * as one bit string.
     */
    private ByteArrayOutputStream eraseStatusBuffer = new ByteArrayOutputStream(); //payload for parse status
    private ByteArrayOutputStream scratchBuffer = new ByteArrayOutputStream();
    /**
     * Running sum of the bits reported by role 0x00 replies, one bit per 4 KB of partition length.
     */
    private int totalBitNum;
    private int erasedCount;
    private int partitionCount;

    public GetEraseStatusStage(RaceFotaManager manager) {

        super(manager);
        raceId = 0x0433;
        raceType = 0x5D;
        stageName = "13_GetEraseStatusExt";
    }

    /**
     * 依 bit 解析每個 partition 的 erase 狀態.
     */
    private void parseEraseStatus(byte status, int totalBitNum, byte[] eraseStatus) {
        int erasedCount = 0;

        Collection<Block> partisions = blocks.values();
        // The LinkedHashMap keeps insertion order, which is ascending by address, so bit i maps to
        // the i-th 4 KB block.
        ArrayList<Block> list = new ArrayList<Block>(partisions);

        int i = 0;
        while (i < totalBitNum) {
            int byte_index = i / 8;
            int bit_index = i % 8;
            int check_flag = 0x80 >> bit_index;
            boolean isErased = (eraseStatus[byte_index] & check_flag) == check_flag;
            list.get(i).erased = isErased;
            if (isErased) {
                erasedCount++;
            }
            logger.d(stageName, "state = partition " + i + " isErased: " + isErased);
            i++;
        }

        if (status == 0x00) {
            this.partitionCount = partisions.size();
            this.erasedCount = erasedCount;
        }
    }

    @Override
    public boolean isCompleted() {
        for (Packet packet : packetMap.values()) {
            if (!packet.isComplete()) {
                return false;
            }
        }
        logger.d(stageName, "state = all resp collected");

        // Parsing runs on every call that finds all commands complete, and rewrites the erased
        // flags each time.
        parseEraseStatus((byte)0, totalBitNum, eraseStatusBuffer.toByteArray());
        ArrayList<Block> list = new ArrayList<Block>(blocks.values());
        // If all blocks are erased, CompareErase_stages is chosen. Otherwise, an erased first
        // block selects Compare_stages, and if neither holds, skipResult is left as it was.
        if (erasedCount == blocks.size()) {
            skipResult = SkipType.CompareErase_stages;
        } else if (list.get(0).erased) {
            skipResult = SkipType.Compare_stages;
        }
        return true;
    }

    @Override
    public void sendRequest() {
        String log = "fota_step = Get Partition Erase Status";
        logger.d("", log);

        int partitionStartAddr = manager.getAgentMaxSize();

        InputStream updateFile = manager.getAgentStream();
        // * 需要依照bin檔產生對應的partition組合內容
        blocks = new LinkedHashMap<String, Block>();
        int dataFrameLen = 4096; // 0x1000
        byte[] flashData = new byte[dataFrameLen];

        // (byte) 0xFFFF narrows to 0xFF, so the frame buffer starts filled with that value.
        Arrays.fill(flashData, (byte) 0xFFFF);

        int readByte;
        int binFileSize = 0;
        try {
            while ((readByte = updateFile.read(flashData)) != -1) {
                // Adds a full 4096 per read even when fewer bytes arrive, so the size is always a
                // multiple of 4096; a last read of 1000 bytes still adds 4096.
                binFileSize += dataFrameLen;
                byte[] addr = HexUtil.intToBytesLE(partitionStartAddr);
                String addrS = HexUtil.toHexString(addr);
                Block block = new Block(addr, flashData, readByte);
                blocks.put(addrS, block);
                partitionStartAddr += dataFrameLen;
            }
        } catch (IOException e) {
            logger.e(e);
            return;
        }

        // ======= start to sendding =========
        int eraseNum = binFileSize / ERASE_BLOCK_SIZE;
        // With an ERASE_BLOCK_SIZE of 8192, three frames (12288 bytes) give one full-size command
        // and one 4096-byte remainder command.
        int remainSize = binFileSize % ERASE_BLOCK_SIZE;
        byte[] blockSize = HexUtil.intToBytesLE(ERASE_BLOCK_SIZE);
        byte[] remainSizeBytes = HexUtil.intToBytesLE(remainSize);
        int addr = manager.getAgentMaxSize();

        byte partitionRole = 0x00;

        for (int i = 0; i < eraseNum; i++) {
            byte[] partitionAddr = HexUtil.intToBytesLE(addr);
            // This key, hex address followed by the role byte, must equal what handleResponse
            // rebuilds from the reply's address and role fields.
            String partitionInfoKey = HexUtil.toHexString(partitionAddr) + HexUtil.toHexByte(partitionRole);

            PartitionStatusCommand command = new PartitionStatusCommand(
                    partitionRole, manager.getAgentTxPower(), partitionAddr, blockSize);
            packetQueue.offer(command);
            packetMap.put(partitionInfoKey, command);

            addr += ERASE_BLOCK_SIZE;
        }

        if (remainSize > 0) {
            byte[] partitionAddr = HexUtil.intToBytesLE(addr);
            String partitionInfoKey = HexUtil.toHexString(partitionAddr) + HexUtil.toHexByte(partitionRole);

            PartitionStatusCommand command = new PartitionStatusCommand(
                    partitionRole, manager.getAgentTxPower(), partitionAddr, remainSizeBytes);
            packetQueue.offer(command);
            packetMap.put(partitionInfoKey, command);
        }

        // Counts the whole queue, so it equals the number of status commands only if the queue was
        // empty.
        expectedResponses = packetQueue.size();
        receivedResponses = 0;

        blockCount = blocks.values().size();
        // Rounds blockCount * 16 / batchSize up. For example, 5 blocks with a batchSize of 3 give
        // 80 / 3 = 26 remainder 2, so 27.
        statusPacketCount = blockCount * 16 / (int) batchSize;
        if (blockCount * 16 % (int) batchSize != 0) {
            statusPacketCount++;
        }
    }

    @Override
    public boolean handleResponse(int raceId, byte[] data, byte status, int raceType) {
        if (raceType != 0x5D) {
            logger.d(stageName, "state = raceType: " + raceType);
            return false;
        }
        if (status != 0) {
            return false;
        }

        int dataPos = 7;
        byte partition = data[dataPos++];

        byte role = data[dataPos++];
        logger.d(stageName, "state = role: " + HexUtil.toHexByte(role));

        byte[] addr = new byte[4];
        System.arraycopy(data, dataPos, addr, 0, 4); // 4: (partition_address)
        logger.d(stageName, "state = partitionAddress: " + HexUtil.toHexString(addr));
        dataPos += 4;

        String keyTemp = HexUtil.toHexString(addr) + HexUtil.toHexByte(role);
        Packet packet = packetMap.get(keyTemp);
        // A reply with no matching command is still parsed and its bitmap kept.
        if (packet != null) {
            if (packet.isComplete()) {
                return false;
            }
            logger.d(stageName, "state = cmd success; key: " + keyTemp);
            packet.markComplete();
        }

        byte[] size = new byte[4];// partition size
        // 4: (partitionLength)
        System.arraycopy(data, dataPos, size, 0, 4);
        logger.d(stageName, "state = partitionLength: " + HexUtil.toHexString(size));
        int sizeInt = HexUtil.bytesToIntLE(size);
        dataPos += 4;

        // One bit per 4 KB: a partition length of 0x10000 gives 16 bits, and a length under 4096
        // gives 0.
        int totalBitNum = sizeInt / (4 * 1024);
        logger.d(stageName, "state = totalBitNum: " + totalBitNum);

        byte[] eraseStatusSize = new byte[2];
        System.arraycopy(data, dataPos, eraseStatusSize, 0, 2);
        logger.d(stageName, "state = eraseStatusSize: " + HexUtil.toHexString(eraseStatusSize));
        int eraseStatusByteLen = HexUtil.bytesToUnsignedShort(eraseStatusSize[1], eraseStatusSize[0]);
        logger.d(stageName, "state = eraseStatusByteLen: " + eraseStatusByteLen);
        dataPos += 2;

        // Rejects a bitmap length that would run past the end of data, before anything is copied.
        if (eraseStatusByteLen < 0 || data.length - dataPos < eraseStatusByteLen) {
            return false;
        }
        byte[] eraseStatusArr = new byte[eraseStatusByteLen];
        System.arraycopy(data, dataPos, eraseStatusArr, 0, eraseStatusByteLen);
        logger.d(stageName, "state = eraseStatus: " + HexUtil.toHexString(eraseStatusArr));
        dataPos += eraseStatusByteLen;

        // Only role 0x00 feeds the buffer and the bit count; replies for other roles just complete
        // their command.
        if (role == 0x00) {
            this.totalBitNum += totalBitNum;
            try {
                eraseStatusBuffer.write(eraseStatusArr);
                receivedResponses += 1;
                logger.d(stageName, "state = " + String.format("GetPartitionEraseStatus: %d / %d", receivedResponses, expectedResponses));
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }
}
