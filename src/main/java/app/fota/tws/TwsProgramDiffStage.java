/*
 * Relays the partner earbud's firmware pages through the agent. sendRequest cuts each present
 * block of the partner-side map into 256-byte pages, drops blank ones, and queues the rest in
 * MultiPartPackets of up to batchSize pages. handleResponse marks a packet complete when a reply
 * lists the address that keys it, and isCompleted waits for all of them. sendToPartner, with the
 * partner command id and type, marks these packets for the partner, and programDiffCount counts
 * the batches queued.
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

public class TwsProgramDiffStage extends FotaStage {
    private int initialQueuedSize = 0;

    public TwsProgramDiffStage(RaceFotaManager fotaManager) {
        super(fotaManager);
        programDiffCount = 0;
        this.raceId = 0x0d01;
        this.raceType = 0x5d;
        this.partnerCommandId = 0x0402;
        this.partnerRaceType = 0x5b;
        sendToPartner = true;
    }

    @Override
    public boolean isCompleted() {
        for (Packet fotaPacket : this.packetsByKey.values()) {
            if (!fotaPacket.isComplete()) {
                return false;
            }
        }
        logger.d("FotaStage_22_TwsProgramDiffFotaStorageRelay", "all resp collected");

        return true;
    }

    @Override
    public void sendRequest() {

        HashMap<String, Block> blockHashMap;
        // This is the opposite map from TwsWriteFlashStage: leftBlocks when the agent is right,
        // else rightBlocks, which is the partner's side.
        blockHashMap = this.manager.isAgentRight() ? leftBlocks : rightBlocks;

        LinkedList<PacketPart> parts = new LinkedList<>();

        for (Block block : blockHashMap.values()) {
            if (!block.present) {
                continue;
            }

            int startAddress = HexUtil.bytesToIntLE(block.address);
            int endAddress = startAddress + block.length;

            byte[] addrBytes;
            int pos = 0;

            // split the block into 256-byte pages, skipping blank ones
            while (startAddress < endAddress) {
                byte[] tmpFirst = new byte[256 + 4 + 1];
                Arrays.fill(tmpFirst, (byte) 0);

                byte[] data;
                int nextAddress = startAddress + 256;

                // A short last page copies only the bytes left and keeps the rest 0xFF. For
                // example, a block at 0x1000 of length 600 gives full pages at 0x1000 and 0x1100,
                // then one at 0x1200 with 88 bytes followed by 168 bytes of 0xFF.
                if (nextAddress > endAddress) {
                    data = new byte[256];
                    Arrays.fill(data, (byte) -1);
                    System.arraycopy(block.data, pos, data, 0, endAddress - startAddress);
                } else {
                    data = new byte[256];
                    Arrays.fill(data, (byte) -1);
                    System.arraycopy(block.data, pos, data, 0, 256);
                }

                // Each kept page carries the low byte of a CRC16 seeded with 0, its little-endian
                // address and the 256 data bytes.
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

        // Full batches are sent first. With 10 parts and batchSize 4, the loop queues parts 0 to 3
        // and 4 to 7, then stops with 2 left.
        for (int n = 0; n < parts.size(); ) {

            if ((n + batchSize) > parts.size()) {
                break;
            }

            LinkedList<PacketPart> sublist = new LinkedList<>();
            for (int j = 0; j < batchSize; j++) {
                sublist.add(parts.get(n + j));
            }

            sendBatch(sublist);
            n += batchSize;
        }

        // The remainder starts exactly where the loop stopped. When the parts divide evenly no
        // extra batch is sent, and with no parts nothing is queued.
        int remainder = parts.size() % batchSize;
        if (remainder > 0) {
            LinkedList<PacketPart> lastBatch = new LinkedList<>();
            for (int j = parts.size() - remainder; j < parts.size(); j++) {
                lastBatch.add(parts.get(j));
            }
            sendBatch(lastBatch);
        }

        // progress restarts at zero and counts completed batches against this queue size.
        this.initialQueuedSize = this.commandQueue.size();
        this.progress = 0;

    }

    @Override
    public boolean handleResponse(int sourceId, byte[] bytes, byte raceStatus, int raceType) {

        // raceType is not checked in this stage.
        if (raceStatus != 0) {
            return false;
        }

        if (bytes.length < 9) {
            return false;
        }
        byte rightRoleStatus = bytes[7];
        // This local batchSize is the reply's address count from byte 8 and hides the FotaStage
        // field of the same name. A value above 127 is negative as a byte, which makes
        // addressesLength negative and is rejected.
        byte batchSize = bytes[8];

        int addressesLength = batchSize * 4;
        if (addressesLength < 0 || bytes.length - 9 < addressesLength) {
            return false;
        }
        byte[] addresses = new byte[addressesLength];
        System.arraycopy(bytes, 9, addresses, 0, addressesLength);

        Packet fotaPacket;
        logger.d("FotaStage_22_TwsProgramDiffFotaStorageRelay", String.format("state = Current queue size: %d", this.commandQueue.size()));
        for (int i = 0; i < batchSize; i++) {
            byte[] address = new byte[4];
            System.arraycopy(addresses, i * 4, address, 0, 4);

            // Each 4-byte address is looked up among the keys sendBatch stored, so it matches only
            // a batch whose first part id gives the same hex; other addresses are ignored.
            fotaPacket = this.packetsByKey.get(HexUtil.toHexString(address));
            if (fotaPacket != null) {
                if (fotaPacket.isComplete()) {
                    logger.d("FotaStage_22_TwsProgramDiffFotaStorageRelay", "state = cmd isRespStatusSuccess, skip");
                    // A reply naming an already completed batch returns false at once, leaving any
                    // later addresses in the same reply unprocessed.
                    return false;
                }

                logger.d("FotaStage_22_TwsProgramDiffFotaStorageRelay", "state = cmd.setIsRespStatusSuccess(); addr:" + HexUtil.toHexString(fotaPacket.getResponseData()));
                fotaPacket.markComplete();
                this.progress++;
                logger.d("FotaStage_22_TwsProgramDiffFotaStorageRelay", "state = " + String.format("WriteFlash: %d / %d", this.progress, this.initialQueuedSize));
            }
        }
        return true;
    }

    /**
     * Queues one MultiPartPacket for the given parts, keyed by the hex of the first part's id.
     */
    void sendBatch(LinkedList<PacketPart> partList) {
        PacketPart[] parts = partList.toArray(new PacketPart[partList.size()]);
        MultiPartPacket pkt;
        // Empty batches are skipped without touching programDiffCount.
        if (parts.length != 0) {
            pkt = new MultiPartPacket(this.manager.getAgentTxPower(), (byte) parts.length, parts);
            this.commandQueue.offer(pkt);
            this.packetsByKey.put(HexUtil.toHexString(parts[0].id), pkt);
            ++programDiffCount;
        }
    }
}
