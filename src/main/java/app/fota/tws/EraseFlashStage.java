/*
 * Builds the TWS erase step. sendRequest pairs the next present, not-yet-erased block from the
 * agent's block map with the next such block from the partner's map. It queues one
 * EraseFlashCommand per pair and indexes it by the two addresses. handleResponse finds the command
 * by the same two addresses in a reply and marks it complete, and isCompleted returns true once
 * every indexed command is complete. eraseCount holds how many commands were queued and progress
 * how many were answered.
 */
package app.fota.tws;

import erase.EraseFlashCommand;
import app.fota.RaceFotaManager;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import app.packet.Packet;
import app.fota.FotaStage;
import app.fota.util.HexUtil;

public class EraseFlashStage extends FotaStage {
    /**
     * Number of commands queued by sendRequest; it is the denominator in the progress log of
     * handleResponse.
     */
    private int initialQueuedSize = 0;

    public EraseFlashStage(RaceFotaManager fotaManager) {
        super(fotaManager);
        this.raceId = 0x0432;
        this.raceType = 0x5D;
        eraseCount = 0;
        awaitAllResponses = true;
        this.stageName = "21_Erase";
    }

    @Override
    public boolean isCompleted() {
        for (Packet packet : packetsByKey.values()) {
            if (!packet.isComplete()) {
                return false;
            }
        }

        logger.d(stageName, "state = all resp collected");
        return true;
    }

    @Override
    public void sendRequest() {
        logger.d("", "fota_step = TWS Erase Flash");

        Collection<Block> rightBlockValues = rightBlocks.values();
        Collection<Block> leftBlockValues = leftBlocks.values();

        Iterator<Block> rightIter;
        Iterator<Block> leftIter;
        // rightIter walks the agent's blocks and leftIter the partner's: when the agent is right
        // its blocks are in rightBlocks, otherwise in leftBlocks.
        if (manager.isAgentRight()) {
            rightIter = rightBlockValues.iterator();
        } else {
            rightIter = leftBlockValues.iterator();
        }
        if (manager.isAgentRight()) {
            leftIter = leftBlockValues.iterator();
        } else {
            leftIter = rightBlockValues.iterator();
        }

        byte[] zeroAddress = {0, 0, 0, 0};

        // Each pass skips blocks that are absent or already erased until it finds one pending
        // block per side. Once a side runs out, the other side is paired with a zero address. For
        // example, agent blocks A1, A2, A3 and partner block P1 give the commands (A1,P1), (A2,0)
        // and (A3,0).
        while (rightIter.hasNext() || leftIter.hasNext()) {
            byte[] rightAddr = {0, 0, 0, 0};
            byte[] leftAddr = {0, 0, 0, 0};
            byte[] leftRoleAddrTmp = null;
            byte[] rightRoleAddrTmp = null;
            while (rightIter.hasNext() && rightRoleAddrTmp == null) {
                Block block = rightIter.next();
                if (block.present && !block.erased) {
                    rightAddr = block.address;
                    rightRoleAddrTmp = NO_ADDRESS;
                }
            }
            while (leftIter.hasNext() && leftRoleAddrTmp == null) {
                Block block = leftIter.next();
                if (block.present && !block.erased) {
                    leftAddr = block.address;
                    leftRoleAddrTmp = NO_ADDRESS;
                }
            }

            // Both sides come up empty only when both iterators are exhausted, so continue falls
            // back to the loop test, which is now false and ends the loop.
            if (rightRoleAddrTmp == null && leftRoleAddrTmp == null) continue;

            // a side without a pending block is sent with a zero address
            if (rightRoleAddrTmp == null) {
                rightRoleAddrTmp = zeroAddress;
            } else if (leftRoleAddrTmp == null) {
                leftRoleAddrTmp = zeroAddress;
            }

            Packet pkt = new EraseFlashCommand(
                    manager.getAgentTxPower(), rightRoleAddrTmp, rightAddr,
                    manager.getAgentTxPower(), leftRoleAddrTmp, leftAddr);
            pkt.setResponseData(rightAddr);

            commandQueue.offer(pkt);
            // The key joins both 4-byte addresses in hex, the same pair handleResponse reads from
            // a reply at offsets 12 and 21.
            packetsByKey.put(HexUtil.toHexString(rightAddr) + HexUtil.toHexString(leftAddr), pkt);
        }

        // eraseCount is set to this same queue size.
        this.initialQueuedSize = commandQueue.size();
        this.progress = 0;
        eraseCount = initialQueuedSize;
    }

    @Override
    public String describeResponse(int sourceId, byte[] bytes, int raceType) {
        String response = "";

        try {
            // Byte 6 is shown as the status and bytes 12 to 15 as the flash address. An array
            // shorter than 16 bytes throws inside the try, is logged, and an empty string is
            // returned.
            byte prefix0x10 = bytes[6];
            byte rightRoleStatus = bytes[7];
            byte[] rightRoleAddr = Arrays.copyOfRange(bytes, 8, 12);
            byte[] leftRoleAddr = Arrays.copyOfRange(bytes, 12, 16);

            response = "rsp = " + stageName
                    + ", race_id = 0x" + HexUtil.shortToHex((short) sourceId)
                    + ", flash_address = " + HexUtil.toHexString(leftRoleAddr)
                    + ", status = 0x" + HexUtil.toHexByte(prefix0x10);
        } catch (Exception e) {
            logger.e(e);
        }
        return response;
    }

    @Override
    public boolean handleResponse(int sourceId, byte[] bytes, byte raceStatus, int raceType) {
        if (raceType != 0x5D) {
            logger.d(stageName, "state = raceType: " + raceType);
            return false;
        }

        if (raceStatus != 0) {
            return false;
        }

        Packet pkt;
        byte[] rightRoleAddr = new byte[4];
        byte[] leftRoleAddr = new byte[4];

        // A reply needs at least 25 bytes so that both addresses exist: the agent-side one at
        // bytes 12 to 15 and the partner-side one at bytes 21 to 24.
        if (bytes.length < 25) {
            return false;
        }

        System.arraycopy(bytes, 12, rightRoleAddr, 0, 4);
        System.arraycopy(bytes, 21, leftRoleAddr, 0, 4);

        pkt = packetsByKey.get(HexUtil.toHexString(rightRoleAddr) + HexUtil.toHexString(leftRoleAddr));
        if (pkt != null) {
            // A repeat response for an already completed command is rejected so progress
            // counts each command once.
            if (pkt.isComplete()) return false;

            pkt.markComplete();
            progress++;
            logger.d(stageName, "state = " + String.format("EraseFlash: %d / %d", progress, initialQueuedSize));

        }
        // A reply whose address pair matches no queued command is still accepted without moving
        // progress.
        return true;
    }
}
