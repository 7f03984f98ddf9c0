/*
 * Compares firmware blocks of type 0 against SHA-256 hashes reported by the peer, to decide which
 * later stages can be skipped. sendRequest resets every map. It then has sendCompareRequests queue
 * one compare request for the last non-padding block, plus one request for each group of blocks
 * before it, recording the expected hash for each. handleResponse marks the matching pending
 * request complete and files the returned 32-byte hash under the same type-and-key BlockKey. Once
 * no pending request is left incomplete, isCompleted runs decideSkipType, which clears present on
 * matched blocks and sets skipResult. sendRequest must run before any response arrives, because it
 * creates the maps that handleResponse reads.
 */
package app.fota.stage;

import app.fota.RaceFotaManager;
import app.fota.core.BlockKey;
import app.fota.FotaStage;
import app.fota.StageSkip.SkipType;
import app.session.CompareRequest;
import app.fota.util.ByteArrays;
import app.fota.util.HexUtil;
import app.fota.util.Sha256Util;
import app.packet.Packet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class ComparePartitionStage extends FotaStage {

    /**
     * Holds the non-padding blocks of each group, keyed by type and by the hex key of the group's
     * first non-padding block; decideSkipType uses it to clear present when a group matches.
     */
    private HashMap<BlockKey, ArrayList<Block>> groupBlocks;
    /**
     * Holds the last non-padding block of each type, the one sent in its own compare request.
     */
    private HashMap<BlockKey, FotaStage.Block>  lastBlockByKey;
    /**
     * Holds the final entry of each type's block list, padding or not, keyed by the type as a
     * string; decideSkipType compares it with the last non-padding block.
     */
    private HashMap<String, Block>              lastBlockByType;
    /**
     * Expected hashes computed locally; the two received maps below are filled by handleResponse
     * under the same keys.
     */
    private HashMap<BlockKey, byte[]>           groupHashes;
    private HashMap<BlockKey, byte[]>           lastBlockHashes;

    private HashMap<BlockKey, byte[]> receivedGroupHashes;
    private HashMap<BlockKey, byte[]> receivedBlockHashes;
    /**
     * Number of requests queued by sendRequest; it is used only in the progress log.
     */
    private int totalCount = 0;
    private int comparedCount = 0;

    public ComparePartitionStage(final RaceFotaManager manager) {
        super(manager);
        raceId = 0x431;
        raceType = 0x5d;
        stageName = "14_CompareExt";
    }

    // send compare requests for the blocks of one type
    private void sendCompareRequests(Byte type, ArrayList<FotaStage.Block> blocks) {
        // The caller must pass a non-empty list, since the final entry is read right away.
        CompareRequest request;
        int size_ = blocks.size();

        // add the last block
        lastBlockByType.put(String.valueOf(type), blocks.get(size_ - 1));

        // find the last non-padding block
        int idx = size_ - 1;
        // Walks back over trailing padding: with 10 blocks where blocks 8 and 9 are padding, idx
        // stops at 7. If every block is padding, idx reaches -1 and nothing is sent.
        while (idx >= 0) {
            if (blocks.get(idx).padding) {
                idx -= 1;
            } else {
                break;
            }
        }

        if (idx >= 0) {
            Block lastBlock = blocks.get(idx);
            byte[] key = lastBlock.key;
            byte[] sizeBytes = HexUtil.intToBytesLE(lastBlock.size);
            // key for pendingPackets
            String cmdKey = HexUtil.toHexString(key) + HexUtil.toHexByte(type);
            BlockKey bKey = new BlockKey();
            bKey.type = String.valueOf(type);
            bKey.hex = HexUtil.toHexString(key);
            lastBlockByKey.put(bKey, lastBlock);
            lastBlockHashes.put(bKey, lastBlock.hash);
            request = new CompareRequest(type, manager.getAgentTxPower(), key, sizeBytes);
            packetQueue.offer(request);
            pendingPackets.put(cmdKey, request);
        }

        // Groups cover only the blocks before idx, so the last non-padding block is compared on
        // its own and never inside a group.
        if (idx > 0) {

            ArrayList<Block> group = new ArrayList<Block>();
            byte[] groupData = new byte[0];
            byte[] groupSize;
            // Blocks are 4 KiB each, so a group of blockGroupBytes 0x10000 would hold 16 blocks.
            int mBlock4kInGroup = FotaStage.blockGroupBytes / 0x1000;

            BlockKey bKey = null;
            for (int i = 0; i < idx; i++) {
                Block block = blocks.get(i);
                // With 16 blocks per group and idx 20, blocks 0–15 form one group and blocks 16–19
                // form a second group, which is closed by i == idx - 1.
                int index = i % mBlock4kInGroup;

                if (index == 0) {
                    group = new ArrayList<Block>();
                    groupData = new byte[0];
                    bKey = new BlockKey();
                    bKey.type = String.valueOf(type);
                }

                // A padding block still takes a slot in the group count, but it adds nothing to
                // the list or to the hashed data.
                if (!block.padding) {
                    group.add(block);
                    groupData = ByteArrays.concat(groupData, block.data);
                }

                // A group is keyed by its first non-padding block, the key its request carries;
                // a group of padding blocks alone sends no request and is not kept.
                if ((index == mBlock4kInGroup - 1 || i == idx - 1) && !group.isEmpty()) {
                    bKey.hex = HexUtil.toHexString(group.get(0).key);
                    groupBlocks.put(bKey, group);
                    groupHashes.put(bKey, Sha256Util.sha256(groupData));
                }
            }


            // group compare request
            for (ArrayList<FotaStage.Block> blocks_ : groupBlocks.values()) {
                if (blocks_.size() > 0) {
                    byte[] key = blocks_.get(0).key;
                    int fwSize = 0;
                    // The group size sent is the sum of the member block sizes, with padding
                    // excluded.
                    for (Block block : blocks_)
                        fwSize += block.size;
                    groupSize = HexUtil.intToBytesLE(fwSize);

                    // use first block key for pendingPackets
                    String cmdKey = HexUtil.toHexString(key) + HexUtil.toHexByte(type);
                    request = new CompareRequest(type, manager.getAgentTxPower(), key, groupSize);
                    packetQueue.offer(request);
                    pendingPackets.put(cmdKey, request);
                }
            }
        }
    }

    /**
     * key is the block type as a string. The method returns Erase_stages when no last block was
     * recorded, or when the last block matched and there are no groups. It returns All_stages when
     * every group and the last block match and the last non-padding block is also the list's final
     * entry. Erase_stages comes back when everything matches but trailing padding follows that
     * block, and None in every other case.
     */
    private SkipType decideSkipType(String key) {
        SkipType skipType = SkipType.None;
        List<BlockKey> keysGroup = new ArrayList<BlockKey>();
        List<BlockKey> keysBlock = new ArrayList<BlockKey>();
        BlockKey theLastKeyBelongToType = new BlockKey();

        // sendCompareRequests records one last block per type, so this keeps that single key.
        for (BlockKey k : lastBlockHashes.keySet()) {
            if (k.type.equals(key)) {
                keysBlock.add(k);
                theLastKeyBelongToType = k;
            }
        }
        if (keysBlock.size() == 0) {
            return SkipType.Erase_stages;
        }

        for (BlockKey k : groupHashes.keySet()) {
            if (k.type.equals(key)) {
                keysGroup.add(k);
            }
        }

        boolean groupMatched = true;
        boolean blockMatched = true;

        for (BlockKey k : keysBlock) {
            // match the hash of the last block
            if (Arrays.equals(lastBlockHashes.get(k), receivedBlockHashes.get(k))) {
                lastBlockByKey.get(k).present = false;
            } else {
                blockMatched = false;
            }
        }

        // all of the blocks belong to the part are matched,
        // but sha256 of groups are missing
        if (blockMatched && keysGroup.size() == 0) {
            return SkipType.Erase_stages;
        }

        for (BlockKey k : keysGroup) {
            if (Arrays.equals(groupHashes.get(k), receivedGroupHashes.get(k))) {
                for (FotaStage.Block b : groupBlocks.get(k))
                    b.present = false;
            } else {
                groupMatched = false;
            }
        }

        if (groupMatched && blockMatched) {
            // all groups and blocks belong to the partition
            // are match.(skip to reboot)
            if (Arrays.equals(lastBlockByType.get(key).key, lastBlockByKey.get(theLastKeyBelongToType).key)) {
                return SkipType.All_stages;
            } else {
                skipType = SkipType.Erase_stages;
            }
        }

        return skipType;
    }

    @Override
    public boolean isCompleted() {
        // check if all responses are collected
        for (Packet packet : pendingPackets.values()) {
            if (!packet.isComplete()) {
                return false;
            }
        }
        FotaLog.d(stageName, "state = all resp collected");

        // Only type 0 is decided, the only type that sendRequest queues.
        int type = 0;
        SkipType agentSkipType = decideSkipType(String.valueOf(type));
        SkipType clientSkipType = SkipType.All_stages;
        FotaLog.d(stageName, "state = agentSkipType: " + agentSkipType.toString());
        FotaLog.d(stageName, "state = clientSkipType: " + clientSkipType.toString());
        // clientSkipType is fixed at All_stages, so skipResult changes only when the agent result
        // is All_stages or Erase_stages; on None it keeps its previous value.
        if (agentSkipType == clientSkipType || agentSkipType == SkipType.Erase_stages) {
            skipResult = agentSkipType;
        }

        return true;
    }

    @Override
    public void sendRequest() {
        FotaLog.d("", "fota_step = Compare Partition");
        // init block data
        groupBlocks     = new HashMap<>();
        lastBlockByKey  = new HashMap<BlockKey, FotaStage.Block>();
        lastBlockByType = new HashMap<>();
        groupHashes     = new HashMap<>();
        lastBlockHashes = new HashMap<>();

        // init received data
        receivedGroupHashes = new HashMap<>();
        receivedBlockHashes = new HashMap<>();

        byte[] expectHash = new byte[0x1000];
        Arrays.fill(expectHash, (byte) 0xff);
        try {
            // Order follows the inherited blocks map. An empty map throws at get(0); the exception
            // is logged and the method returns before totalCount is set.
            ArrayList<Block> bls = new ArrayList<Block>(blocks.values());
            if (!bls.get(0).padding) {
                sendCompareRequests((byte)0, bls);
            }
        } catch (Exception e) {
            FotaLog.e(e);
            return;
        }

        // Read right after queuing, so this counts every request made by this call.
        totalCount = packetQueue.size();
        comparedCount = 0;
    }

    @Override
    public boolean handleResponse(int cmdId, byte[] data, byte status, int raceType) {
        // Replies of another race type or with a non-zero status are refused and are not counted
        // in the progress.
        if (raceType != 0x5d) {
            FotaLog.d(stageName, "state = raceType: " + raceType);
            return false;
        }
        if (status != 0) {
            return false;
        }

        comparedCount++;
        FotaLog.d(stageName, "state = " + String.format("Comparing: %d / %d", comparedCount, totalCount));

        // Reply layout: byte 8 is the type, bytes 9–12 the block key, bytes 13–16 the size and
        // bytes 17–48 the hash. A reply shorter than 49 bytes throws.
        byte partitionType = data[7];
        byte type = data[8];
        byte[] key = new byte[4];
        byte[] size = new byte[4];
        byte[] hash = new byte[32];
        System.arraycopy(data, 9, key, 0, 4);

        String cmdKey = HexUtil.toHexString(key) + HexUtil.toHexByte(type);
        BlockKey bKey = new BlockKey();
        bKey.hex = HexUtil.toHexString(key);
        bKey.type = String.valueOf(type);

        // A repeat reply for a request already marked complete returns false. A reply with no
        // matching request still has its hash recorded below.
        Packet p = pendingPackets.get(cmdKey);
        if (p != null) {
            if (p.isComplete()) {
                return false;
            } else {
                p.markComplete();
            }
        }

        // update hash info
        System.arraycopy(data, 13, size, 0, 4);
        System.arraycopy(data, 17, hash, 0, 32);
        // The hash goes to the group map, the block map, or both, depending on which expected map
        // already holds this key.
        if (groupHashes.containsKey(bKey)) {
            receivedGroupHashes.put(bKey, hash);
        }
        if (lastBlockHashes.containsKey(bKey)) {
            receivedBlockHashes.put(bKey, hash);
        }

        return true;
    }
}
