/*
 * Queries the erase status of both earbuds' flash ranges and marks which blocks are already
 * erased, so later stages can be skipped. sendRequest resets both block maps and calls
 * readPartitionTable for the agent and partner streams. readPartitionTable splits each stream into
 * 4096-byte Blocks and queues PartitionStatusCommands covering the read range. handleResponse
 * matches each reply by address and role and appends its status bits per role. Once every command
 * is answered, isCompleted maps those bits onto the blocks and sets skipResult.
 */
package app.fota.tws;

import app.fota.RaceFotaManager;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import app.packet.Packet;
import app.role.DeviceRole2;
import app.fota.FotaStage;
import app.fota.StageSkip;
import app.session.PartitionStatusCommand;
import app.fota.util.HexUtil;

public class PartitionEraseStatusStage extends FotaStage {
    private int initialQueuedSize = 0;
    /**
     * Number of distinct commands answered, logged against initialQueuedSize.
     */
    private int collectedCount = 0;
    /**
     * Block and erased counts per role byte: the left fields hold role 0 and the right fields role
     * 1. markErasedPartitions sets them and isCompleted compares them.
     */
    private int leftRolePartitions;
    private int rightRolePartitions;
    private int leftRoleErased;
    private int rightRoleErased;
    /**
     * Status bits reported per role, summed from each reply's partition length divided by 0x1000.
     */
    private int leftRoleBitCount;
    private int rightRoleBitCount;
    /**
     * Status bytes per role, appended in the order the replies arrive.
     */
    private ByteArrayOutputStream leftRoleStatus = new ByteArrayOutputStream();
    private ByteArrayOutputStream rightRoleStatus = new ByteArrayOutputStream();

    public PartitionEraseStatusStage(RaceFotaManager fotaManager) {
        super(fotaManager);
        raceId = 1075;
        raceType = 0x5d;
        stageName = "23_TwsGetEraseStatusExt";
    }

    private void markErasedPartitions(byte role, int partNum, byte[] statusBits) {
        logger.d(stageName, "state = role:" + role + "; isRight:" + (manager.isAgentRight()));
        HashMap<String, Block> blocks;
        // Role 0 gets rightBlocks when the agent is right and leftBlocks otherwise; role 1 gets
        // the other map. This is the same split readPartitionTable makes for AGENT and PARTNER.
        if (role == 0 ^ manager.isAgentRight()) {
            blocks = leftBlocks;
        } else {
            blocks = rightBlocks;
        }
        // Bit i is applied to the i-th block in insertion order. readPartitionTable fills a
        // LinkedHashMap one 4096-byte block at a time in ascending address. Each status bit covers
        // 0x1000 bytes, so there is one bit per block.
        ArrayList<Block> blockList = new ArrayList<>(blocks.values());

        boolean erased;
        int erasedCount = 0;

        // one status bit per partition, most significant bit first
        int count = Math.min(partNum, Math.min(statusBits.length * 8, blockList.size()));
        // count is the least of the bits reported, the bits present and the blocks. Blocks past it
        // keep their earlier erased flag. For example, partNum 20 with 2 status bytes (16 bits)
        // and 18 blocks updates blocks 0 to 15.
        for (int idx = 0; idx < count; idx++) {
            int byteIdx = idx / 8;
            // For example, idx 10 reads byte 1 with mask 0x80 >> 2 = 0x20.
            int bitIdx = 0x80 >> (idx % 8);

            erased = (statusBits[byteIdx] & bitIdx) == bitIdx;

            blockList.get(idx).erased = erased;

            if (erased) erasedCount++;

            logger.d(stageName, "state = partition " + idx + " isErased: " + erased);
        }
        // Totals are stored by role byte, not by which map was chosen. Because blocks.size()
        // counts every block, the all-erased test in isCompleted passes only when the bits cover
        // every block and each bit is set.
        if (role == 0) {
            leftRolePartitions = blocks.size();
            leftRoleErased = erasedCount;
        } else {
            rightRolePartitions = blocks.size();
            rightRoleErased = erasedCount;
        }

    }

    @Override
    public boolean isCompleted() {
        for (Packet pkt : packetsByKey.values()) {
            if (!pkt.isComplete()) {
                return false;
            }
        }

        logger.d(stageName, "state = all resp collected");

        // This runs only after every reply is in, so both bit streams are complete.
        markErasedPartitions((byte) 0, leftRoleBitCount, leftRoleStatus.toByteArray());
        markErasedPartitions((byte) 1, rightRoleBitCount, rightRoleStatus.toByteArray());

        ArrayList<Block> leftBlockList = new ArrayList<>(leftBlocks.values());
        ArrayList<Block> rightBlockList = new ArrayList<>(rightBlocks.values());

        // If every block on both sides is erased, skipResult becomes CompareErase_stages.
        // Otherwise, if the first block of each side is erased, it becomes Compare_stages; if
        // neither holds, skipResult is left unchanged. The second test needs at least one block on
        // each side.
        if (leftRoleErased == leftRolePartitions && rightRoleErased == rightRolePartitions) {
            logger.d(stageName, "state = SKIP_TYPE.CompareErase_stages");
            skipResult = StageSkip.SkipType.CompareErase_stages;
        } else if (leftBlockList.get(0).erased && rightBlockList.get(0).erased) {
            logger.d(stageName, "state = SKIP_TYPE.Compare_stages");
            skipResult = StageSkip.SkipType.Compare_stages;
        }

        return true;
    }

    @Override
    public void sendRequest() {

        logger.d("", "fota_step = TWS Get Partition Erase Status");

        // The agent stream fills rightBlocks when the agent is right, else leftBlocks; the partner
        // stream fills the other map.
        InputStream leftRoleCDSBStream = manager.getAgentStream();
        InputStream rightRoleCDSBStream = manager.getPartnerStream();


        // Fresh maps drop blocks from any earlier run before both tables are read.
        leftBlocks = new LinkedHashMap<>();
        rightBlocks = new LinkedHashMap<>();

        readPartitionTable(DeviceRole2.AGENT, leftRoleCDSBStream,
                manager.isAgentRight() ? rightBlocks : leftBlocks);

        readPartitionTable(DeviceRole2.PARTNER, rightRoleCDSBStream,
                manager.isAgentRight() ? leftBlocks : rightBlocks);

        // Taken after both readPartitionTable calls, so it counts the status commands they queued.
        initialQueuedSize = commandQueue.size();
        collectedCount = 0;

        leftBlockCount = leftBlocks.values().size();
        // Batch counts are the rounded-up result of 16 bytes per block divided by batchSize. For
        // example, 5 blocks with batchSize 32 give 80 / 32 = 2 remainder 16, so 3 batches.
        leftBatchCount = (leftBlockCount * 16) / batchSize;

        if ((leftBlockCount * 16) % batchSize != 0) {
            leftBatchCount++;
        }

        rightBlockCount = rightBlocks.values().size();
        rightBatchCount = (rightBlockCount * 16) / batchSize;

        if ((rightBlockCount * 16) % batchSize != 0) {
            rightBatchCount++;
        }

        logger.d(stageName, "variable = mInitialQueuedSize: " + initialQueuedSize);
    }

    @Override
    public boolean handleResponse(int sourceId, byte[] bytes, byte raceStatus, int raceType) {

        if (raceType != 0x5d) {
            logger.d(stageName, "variable = raceType: " + raceType);
            return false;
        }

        if (raceStatus != 0) {
            return false;
        }

        byte[] rightRoleAddr, rightRoleLen, rightRoleStatusLen, rightRoleStatusArray;
        int totalBitNum;
        int responseTotalLength;

        if (bytes.length < 19) {
            return false;
        }

        // Reply layout read here: byte 8 is the role, bytes 9 to 12 the partition address, bytes
        // 13 to 16 the partition length in little-endian, bytes 17 and 18 the status byte count,
        // and the status bits start at byte 19.
        byte rightRole = bytes[7];
        byte role = bytes[8];
        logger.d(stageName, "variable = role: " + HexUtil.toHexByte(role));

        rightRoleAddr = new byte[4];
        System.arraycopy(bytes, 9, rightRoleAddr, 0, 4);
        logger.d(stageName, "variable = partitionAddress: " + HexUtil.toHexString(rightRoleAddr));

        rightRoleLen = new byte[4];
        System.arraycopy(bytes, 13, rightRoleLen, 0, 4);
        logger.d(stageName, "variable = partitionLength: " + HexUtil.toHexString(rightRoleLen));

        // There is one status bit per 0x1000 bytes; for example, a length of 0x10000 gives 16
        // bits, which is 2 status bytes.
        totalBitNum = HexUtil.bytesToIntLE(rightRoleLen) / 0x1000;
        logger.d(stageName, "variable = totalBitNum: " + totalBitNum);

        rightRoleStatusLen = new byte[2];
        System.arraycopy(bytes, 17, rightRoleStatusLen, 0, 2);
        logger.d(stageName, "variable = eraseStatusSize: " + HexUtil.toHexString(rightRoleStatusLen));
        responseTotalLength = HexUtil.bytesToUnsignedShort(rightRoleStatusLen[1], rightRoleStatusLen[0]);
        logger.d(stageName, "variable = eraseStatusByteLen: " + responseTotalLength);
        // Rejects a reply whose declared status length runs past its end, so the copy below stays
        // inside the array.
        if (responseTotalLength > bytes.length - 19) {
            return false;
        }

        rightRoleStatusArray = new byte[responseTotalLength];
        System.arraycopy(bytes, 19, rightRoleStatusArray, 0, responseTotalLength);
        logger.d(stageName, "variable = eraseStatus: " + HexUtil.toHexString(rightRoleStatusArray));


        // The key is the address hex followed by the role byte hex, matching the keys
        // readPartitionTable builds from the little-endian address and role.getId().
        String key = HexUtil.toHexString(rightRoleAddr) + HexUtil.toHexByte(role);
        Packet pkt = packetsByKey.get(key);
        if (pkt != null) {

            // A repeat reply is rejected so its bits are not appended twice.
            if (pkt.isComplete()) {
                return false;
            }

            pkt.markComplete();

            // markErasedPartitions reads the bits by position, so bit positions line up with
            // blocks only when each role's replies arrive in the order their commands were queued.
            if (role == 0) {
                leftRoleBitCount += totalBitNum;
                try {
                    leftRoleStatus.write(rightRoleStatusArray);
                } catch (IOException e) {
                    logger.e(e);
                }
            } else {
                rightRoleBitCount += totalBitNum;
                try {
                    rightRoleStatus.write(rightRoleStatusArray);
                } catch (IOException e) {
                    logger.e(e);
                }
            }
            collectedCount++;
            logger.d(stageName, "state = " + String.format("GetPartitionEraseStatus: %d / %d", collectedCount, initialQueuedSize));

        }
        // A reply whose key matches no command is accepted without effect.
        return true;
    }

    /**
     * Addresses start at getAgentMaxSize or getPartnerMaxSize depending on the role, and each
     * block read from the stream advances the address by 4096.
     */
    void readPartitionTable(DeviceRole2 role, InputStream in, LinkedHashMap<String, Block> blocks) {
        int startAddress;
        if (role == DeviceRole2.AGENT) {
            startAddress = this.manager.getAgentMaxSize();

        } else {
            startAddress = this.manager.getPartnerMaxSize();
        }

        byte[] addrLittleEndian, partitionTableArray;

        partitionTableArray = new byte[4096];

        Arrays.fill(partitionTableArray, (byte) -1);

        int nbytes, offset = 0, remaining, numParts;
        byte[] payLen, payLast;
        String key;
        PartitionStatusCommand partitionCommand;


        try {
            // Each read creates one Block keyed by the hex of its little-endian address, with
            // nbytes as the length read. offset grows by 4096 per read whatever nbytes was, so the
            // range queried is a whole number of 4096-byte blocks.
            while ((nbytes = in.read(partitionTableArray)) != -1) {
                offset += 4096;
                addrLittleEndian = HexUtil.intToBytesLE(startAddress);
                blocks.put(HexUtil.toHexString(addrLittleEndian), new Block(addrLittleEndian, partitionTableArray, nbytes));
                startAddress += 4096;
            }

            // query the erase status of the read range in ERASE_BLOCK_SIZE chunks
            remaining = offset % ERASE_BLOCK_SIZE;
            // Example with ERASE_BLOCK_SIZE 0x2000: three reads give offset 0x3000, so numParts is
            // 1 and remaining 0x1000. This queues one full command at the start address and a
            // short one 0x2000 above it.
            numParts = offset / ERASE_BLOCK_SIZE;

            payLen = HexUtil.intToBytesLE(ERASE_BLOCK_SIZE);
            payLast = HexUtil.intToBytesLE(remaining);

            // The start address is reset so the status commands cover the same range the blocks
            // were read from.
            if (role == DeviceRole2.AGENT) {
                startAddress = this.manager.getAgentMaxSize();
            } else {
                startAddress = this.manager.getPartnerMaxSize();
            }

            for (int i = 0; i < numParts; i++) {
                addrLittleEndian = HexUtil.intToBytesLE(startAddress);

                key = HexUtil.toHexString(addrLittleEndian) + HexUtil.toHexByte(role.getId());

                partitionCommand = new PartitionStatusCommand(role.getId(), this.manager.getAgentTxPower(), addrLittleEndian, payLen);

                commandQueue.offer(partitionCommand);
                packetsByKey.put(key, partitionCommand);

                startAddress += ERASE_BLOCK_SIZE;
            }
            // The tail command carries only the leftover length; none is sent when the range
            // divides evenly.
            if (remaining > 0) {
                addrLittleEndian = HexUtil.intToBytesLE(startAddress);

                key = HexUtil.toHexString(addrLittleEndian) + HexUtil.toHexByte(role.getId());

                partitionCommand = new PartitionStatusCommand(role.getId(), this.manager.getAgentTxPower(), addrLittleEndian, payLast);

                commandQueue.offer(partitionCommand);
                packetsByKey.put(key, partitionCommand);

            }

        } catch (IOException e) {
            // A read failure is reported to the manager. If it happens while reading, no commands
            // are queued for this role, and sendRequest goes on to the next table with whatever
            // blocks were stored.
            manager.notifyError(e.getMessage());
        }
    }
}
