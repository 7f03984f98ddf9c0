/*
 * Splits each earbud's area into status requests of at most ERASE_BLOCK_SIZE bytes, agent first,
 * starting at the address the manager holds for that role. Each request is keyed by its address in
 * spaced hex followed by the role in two hex digits.
 */
package app.fota.tws;

import app.fota.RaceFotaManager;
import app.fota.util.HexUtil;
import app.role.DeviceRole2;
import app.session.PartitionStatusCommand;

import java.util.Map;

/**
 * Reads the erase status of both earbuds' blocks once more, after the compare and the start of
 * the transaction, so the erase step skips the blocks the device reports erased. The blocks are
 * those PartitionEraseStatusStage read; the replies are read as there.
 */
public class TwsEraseCheckStage extends PartitionEraseStatusStage {

    public TwsEraseCheckStage(RaceFotaManager manager) {
        super(manager);
        stageName = "23_TwsEraseCheck";
    }

    @Override
    public void sendRequest() {
        logger.d("", "fota_step = TWS Erase Check");
        boolean agentRight = manager.isAgentRight();
        // The start address here is the value held under getAgentMaxSize (or getPartnerMaxSize),
        // which TwsPrepareStage fills from reply bytes 9..12 (or 17..20).
        queueRequests(DeviceRole2.AGENT, manager.getAgentMaxSize(), agentRight ? rightBlocks : leftBlocks);
        queueRequests(DeviceRole2.PARTNER, manager.getPartnerMaxSize(), agentRight ? leftBlocks : rightBlocks);
    }

    private void queueRequests(DeviceRole2 role, int address, Map<String, Block> sideBlocks) {
        // Each block counts as 0x1000 bytes, so 3 blocks give 0x3000 bytes to cover; an empty map
        // queues nothing.
        int remaining = sideBlocks.size() * 0x1000;
        while (remaining > 0) {
            int length = Math.min(remaining, ERASE_BLOCK_SIZE);
            byte[] addr = HexUtil.intToBytesLE(address);
            PartitionStatusCommand command = new PartitionStatusCommand(role.getId(), manager.getAgentTxPower(),
                    addr, HexUtil.intToBytesLE(length));
            packetQueue.offer(command);
            packetMap.put(HexUtil.toHexString(addr) + HexUtil.toHexByte(role.getId()), command);
            // Advancing by the length just queued keeps the requests contiguous; the last one is
            // shorter when the total is not a multiple of ERASE_BLOCK_SIZE.
            address += length;
            remaining -= length;
        }
    }
}
