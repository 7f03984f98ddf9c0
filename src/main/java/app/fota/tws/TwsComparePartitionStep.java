/*
 * Sends one hash request per non-padding block for each earbud, agent first. Each reply is matched
 * back to its block by a key built from the block address and the role. A matching hash clears the
 * block's present flag, and a differing one flags that role in changed. Once super.isCompleted()
 * is true, isCompleted turns the two flags into a skip type and hands it to the manager.
 */
package app.fota.tws;

import app.fota.FotaStage;
import app.fota.RaceFotaManager;
import app.fota.util.HexUtil;
import app.packet.Packet;
import app.role.DeviceRole2;
import app.session.CompareRequest;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Compares both earbuds' flash with their images, block by block (0x0431 [storage, role, address,
 * length]; the reply holds the device's SHA-256 of that range at bytes 17..48). A block the device
 * already holds needs no erase or write. The skip decided here is also given to the manager:
 * both sides the same drops the whole transfer, one side the same drops that side's steps.
 */
public class TwsComparePartitionStep extends FotaStage {
    /**
     * Maps the same key as packetMap to its block, so a reply can find the hash to compare and the
     * block to mark.
     */
    private final Map<String, Block> blocksByKey = new HashMap<>();
    /**
     * Indexed by role id. An entry stays false for a side whose every compared block matched,
     * which includes a side with no non-padding blocks.
     */
    private final boolean[] changed = new boolean[2];

    public TwsComparePartitionStep(RaceFotaManager manager) {
        super(manager);
        raceId = 0x0431;
        raceType = 0x5D;
        stageName = "24_TwsCompareExt";
    }

    @Override
    public void sendRequest() {
        logger.d("", "fota_step = TWS Compare Partition");
        boolean agentRight = manager.isAgentRight();
        // The block map that belongs to the agent depends on which ear the agent is: the right
        // blocks go with the agent role when isAgentRight is true.
        queueRequests(DeviceRole2.AGENT.getId(), agentRight ? rightBlocks : leftBlocks);
        queueRequests(DeviceRole2.PARTNER.getId(), agentRight ? leftBlocks : rightBlocks);
    }

    private void queueRequests(byte role, Map<String, Block> sideBlocks) {
        for (Block block : sideBlocks.values()) {
            if (block.padding) {
                continue;
            }
            // The key is the spaced hex of block.key followed directly by the role in two hex
            // digits. handleResponse rebuilds it from reply bytes 9..12 and byte 8, so block.key
            // must be exactly those four bytes.
            String key = HexUtil.toHexString(block.key) + HexUtil.toHexByte(role);
            CompareRequest request = new CompareRequest(role, manager.getAgentTxPower(), block.key,
                    HexUtil.intToBytesLE(block.size));
            packetQueue.offer(request);
            packetMap.put(key, request);
            blocksByKey.put(key, block);
        }
    }

    @Override
    public boolean isCompleted() {
        if (!super.isCompleted()) {
            return false;
        }
        boolean agentSame = !changed[DeviceRole2.AGENT.getId()];
        boolean partnerSame = !changed[DeviceRole2.PARTNER.getId()];
        if (agentSame && partnerSame) {
            skipResult = SkipType.All_stages;
        } else if (partnerSame) {
            skipResult = SkipType.Client_Erase_stages;
        } else if (agentSame) {
            skipResult = SkipType.Sinlge_StateUpdate_stages;
        }
        // When both sides changed, no branch runs and skipResult keeps its earlier value; it is
        // logged and handed to the manager either way.
        logger.d(stageName, "state = skipType: " + skipResult);
        manager.setSkipType(skipResult);
        return true;
    }

    @Override
    public boolean handleResponse(int raceId, byte[] data, byte status, int raceType) {
        // 49 bytes are needed because the hash ends at index 48.
        if (status != 0 || data.length < 49) {
            return false;
        }
        // The role byte also indexes changed, so it must be 0 or 1.
        byte role = data[8];
        String key = HexUtil.toHexString(Arrays.copyOfRange(data, 9, 13)) + HexUtil.toHexByte(role);
        Packet packet = packetMap.get(key);
        if (packet == null || packet.isComplete()) {
            return false;
        }
        packet.markComplete();
        progress++;
        Block block = blocksByKey.get(key);
        if (Arrays.equals(block.hash, Arrays.copyOfRange(data, 17, 49))) {
            // present false records that the device already holds this block, so it takes no part
            // in the erase or write.
            block.present = false;
        } else {
            changed[role] = true;
        }
        return true;
    }
}
