/*
 * Writes the agent's own firmware pages. sendRequest cuts each present block in the agent-side map
 * into 256-byte pages, skips blank pages, and queues the rest in MultiPartPackets of up to
 * batchSize pages. handleResponse reads the list of addresses in a reply and marks the matching
 * packets complete, and isCompleted returns true once every queued packet is complete. writeCount
 * counts the batches queued and progress the batches confirmed.
 */
package app.fota.tws;

import app.fota.RaceFotaManager;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import app.packet.Packet;
import app.fota.FotaStage;
import app.fota.util.BlankCheck;
import app.fota.util.Crc16;
import app.fota.util.HexUtil;
import app.mmi.packet.MultiPartPacket;
import app.mmi.packet.PacketPart;

public class TwsWriteFlashStage extends FotaStage {
    private int initialQueuedSize = 0;

    public TwsWriteFlashStage(RaceFotaManager fotaManager) {
        super(fotaManager);
        // 1026 is 0x0402, the same command id TwsProgramDiffStage uses as its partnerCommandId.
        this.raceId = 1026;
        writeCount = 0;
        awaitAllResponses = true;
        this.stageName = "22_TwsWrite";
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
        logger.d("", "fota_step = TWS Write Flash");
        HashMap<String, Block> blockHashMap;
        // This is rightBlocks when the agent is right, else leftBlocks: the map holding the
        // agent's blocks, as EraseFlashStage and PartitionEraseStatusStage fill them.
        blockHashMap = manager.isAgentRight() ? rightBlocks : leftBlocks;

        LinkedList<PacketPart> parts = new LinkedList<>();

        for (Block block : blockHashMap.values()) {

            if (!block.present) {
                continue;
            }

            int startAddress = HexUtil.bytesToIntLE(block.address);
            // Pages run from the block address up to address plus length, and pos tracks the same
            // offset into block.data.
            int endAddress = startAddress + block.length;

            byte[] addrBytes;
            int pos = 0;

            // split the block into 256-byte pages, skipping blank ones
            while (startAddress < endAddress) {
                byte[] tmpFirst = new byte[256 + 4 + 1];
                Arrays.fill(tmpFirst, (byte) 0);

                byte[] data;
                int nextAddress = startAddress + 256;
                // For example, a block of length 300 gives one full page, then a page with 44
                // bytes copied and 212 bytes of 0xFF.
                if (nextAddress > endAddress) {
                    data = new byte[256];
                    Arrays.fill(data, (byte) -1);
                    System.arraycopy(block.data, pos, data, 0, endAddress - startAddress);
                } else {
                    data = new byte[256];
                    Arrays.fill(data, (byte) -1);
                    System.arraycopy(block.data, pos, data, 0, 256);
                }

                // Pages that BlankCheck finds blank are never sent. The rest carry the low byte of
                // a CRC16 seeded with 0 and the page's little-endian address.
                if (!BlankCheck.isBlank(data)) {
                    Crc16 crc16 = new Crc16((byte) 0);
                    crc16.update(data);
                    byte crc16Byte = (byte) crc16.getValue();
                    tmpFirst[0] = crc16Byte;
                    addrBytes = HexUtil.intToBytesLE(startAddress);
                    System.arraycopy(addrBytes, 0, tmpFirst, 1, 4);
                    System.arraycopy(data, 0, tmpFirst, 5, data.length);

                    parts.add(new PacketPart(crc16Byte, addrBytes, data));
                }

                startAddress += 256;
                pos += 256;
            }
        }

        int batchCount = 0;

        // batchCount is the index of the next unbatched part. For example, 7 parts with batchSize
        // 3 give batches 0 to 2 and 3 to 5, then the remainder of 1 sends part 6 alone.
        while (batchCount < parts.size()) {
            if (batchCount + batchSize > parts.size()) {
                break;
            }
            LinkedList<PacketPart> sublist = new LinkedList<>();
            for (int i = 0; i < batchSize; i++) {
                sublist.add(parts.get(batchCount + i));
            }
            sendBatch(sublist);
            batchCount += batchSize;
        }

        int remainder = parts.size() % FotaStage.batchSize;
        if (remainder > 0) {
            LinkedList<PacketPart> lastBatch = new LinkedList<>();
            for (int i = parts.size() - remainder; i < parts.size(); i++) {
                lastBatch.add(parts.get(i));
            }
            sendBatch(lastBatch);
        }

        // Counted after queueing, so progress is measured in batches, not pages.
        this.initialQueuedSize = this.commandQueue.size();
        this.progress = 0;
    }

    @Override
    public String describeResponse(int sourceId, byte[] bytes, int raceType) {
        String response = "";

        try {
            // Byte 6 is shown as the status, and byte 8 as the number of 4-byte addresses that
            // start at byte 9. A negative or overlong count throws before the string is built, is
            // logged, and an empty string is returned.
            byte prefix0x10 = bytes[6];
            byte rightRoleStatus = bytes[7];
            byte batchSize = bytes[8];
            int addressesLength = batchSize * 4;
            byte[] addresses = new byte[addressesLength];
            System.arraycopy(bytes, 9, addresses, 0, addressesLength);

            response = "rsp = " + stageName
                    + ", race_id = 0x" + HexUtil.shortToHex((short) sourceId);

            for (int i = 0; i < batchSize; i++) {
                byte[] address = new byte[4];
                System.arraycopy(addresses, i * 4, address, 0, 4);

                response += ", flash_address = " + HexUtil.toHexString(address);
            }

            response += ", race_type = 0x" + HexUtil.toHexByte((byte) raceType);
            response += ", status = 0x" + HexUtil.toHexByte(prefix0x10);
        } catch (Exception e) {
            logger.e(e);
        }

        return response;
    }

    @Override
    public boolean handleResponse(int sourceId, byte[] bytes, byte raceStatus, int raceType) {

        if (raceStatus != 0) {
            return false;
        }

        Packet pkt;
        // At least 9 bytes are needed so the address count at byte 8 exists; the count is then
        // checked against the bytes that follow.
        if (bytes.length < 9) {
            return false;
        }
        byte rightRoleStatus = bytes[7];
        byte batchSize = bytes[8];

        // A count above 127 is negative as a signed byte and is rejected here.
        int addressesLength = batchSize * 4;
        if (addressesLength < 0 || bytes.length - 9 < addressesLength) {
            return false;
        }
        byte[] addresses = new byte[addressesLength];
        System.arraycopy(bytes, 9, addresses, 0, addressesLength);

        for (int i = 0; i < batchSize; i++) {
            byte[] address = new byte[4];
            System.arraycopy(addresses, i * 4, address, 0, 4);

            pkt = packetsByKey.get(HexUtil.toHexString(address));
            if (pkt != null) {
                // A repeat for a completed batch returns false immediately, so addresses after it
                // in the same reply are not processed.
                if (pkt.isComplete()) {
                    return false;
                }
                pkt.markComplete();
                progress++;
                logger.d(stageName, "state = " + String.format("WriteFlash: %d / %d", progress, initialQueuedSize));
            }
        }

        // Addresses that match no batch key are ignored, and the reply is still accepted.
        return true;
    }

    /**
     * An empty list queues nothing. Otherwise one packet is queued, keyed by the hex of its first
     * part's id, which is the key handleResponse looks up for each reported address.
     */
    void sendBatch(LinkedList<PacketPart> partList) {
        PacketPart[] parts = partList.toArray(new PacketPart[partList.size()]);
        MultiPartPacket pkt;
        if (parts.length != 0) {
            pkt = new MultiPartPacket(manager.getAgentTxPower(), (byte) parts.length, parts);
            commandQueue.offer(pkt);
            packetsByKey.put(HexUtil.toHexString(parts[0].id), pkt);
            ++writeCount;
        }
    }
}
