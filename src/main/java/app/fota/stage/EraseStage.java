/*
 * Erases flash for every block that is present and not yet marked erased, with one request per
 * block, and matches each reply to its request by flash address. sendRequest keys packetMap by the
 * hex form of the block address. handleResponse reads the address back from the reply to find and
 * complete that packet. isCompleted reports done only when every keyed packet is complete.
 */
package app.fota.stage;

import app.fota.FotaStage;
import app.fota.RaceFotaManager;
import app.fota.util.HexUtil;
import app.packet.Packet;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class EraseStage extends FotaStage {

    private int expectedCount = 0;

    /**
     * Constructs a EraseStage object.
     */
    public EraseStage(RaceFotaManager manager) {
        super(manager);
        raceId = 0x0404;
        raceType = 0x5D;

        eraseCount = 0;
        awaitAllResponses = true;
         stageName = "11_Erase";
    }

    @Override
    public boolean isCompleted() {
        // With no erase packets queued, for instance when every block is already erased, this loop
        // finds nothing and the stage counts as completed at once.
        for (Packet packet : packetMap.values()) {
            if (!packet.isComplete()) {
                return false;
            }
        }
        logger.d(stageName, "state = all resp collected");
        return true;
    }

    @Override
    public void sendRequest() {
        String log = "fota_step = Erase Flash";
        logger.d("", log);

        for (Block block : blocks.values()) {
            if (block.present && !block.erased) {

                ByteArrayOutputStream os = new ByteArrayOutputStream();
                // Payload layout: the tx power byte, the erase length 0x1000 as four little-endian
                // bytes, then the block's four address bytes.
                os.write(manager.getAgentTxPower());
                // write(byte[]) is declared to throw IOException, though ByteArrayOutputStream
                // does not.
                try {
                    os.write(HexUtil.intToBytesLE(0x1000));
                    os.write(block.address);
                } catch (IOException e) {
                    logger.e(e);
                }
                byte[] payload = os.toByteArray();

                Packet packet = new Packet((byte) 0x5A, 0x0404);
                packet.setResponseData(block.address);
                packet.setPayload(payload);
                packetQueue.offer(packet);
                packetMap.put(HexUtil.toHexString(block.address), packet);
            }
        }
        // Counts the whole queue, so it equals the number of erase requests only if the queue was
        // empty on entry.
        expectedCount = packetQueue.size();
        progress = 0;
        eraseCount = expectedCount;
    }

    @Override
    public String describeResponse(int raceId, byte[] data, int raceType) {
        String describe = "";
        try {
            // The status byte sits at index 6. The address follows the partition byte and four
            // skipped bytes, at indexes 12 to 15, the same place handleResponse reads it.
            int dataPos = 6;
            byte status = data[dataPos++];
            byte partition = data[dataPos++];
            dataPos += 4;

            byte[] addr = Arrays.copyOfRange(data, dataPos, dataPos + 4);
            dataPos += 4;

            describe = "rsp = " + stageName +
                    ", race_id = 0x" + HexUtil.shortToHex((short) raceId) +
                    ", flash_address = " + HexUtil.toHexString(addr) +
                    ", status = 0x" + HexUtil.toHexByte(status);
        } catch (Exception e) {
            logger.e(e);
        }
        return describe;
    }

    @Override
    public boolean handleResponse(int raceId, byte[] data, byte status, int raceType) {
        if (status != 0) {
            // A failed reply returns before the lookup, so its packet stays incomplete and
            // isCompleted keeps reporting false.
            return false;
        }
        int dataPos = 7;
        byte partition = data[dataPos++];

        byte[] mysteryBytes = Arrays.copyOfRange(data, dataPos, dataPos + 4);
        dataPos += 4;

        byte[] addr = Arrays.copyOfRange(data, dataPos, dataPos + 4);
        dataPos += 4;

        // A reply whose address matches no request is still accepted with true but changes no
        // progress.
        Packet packet = packetMap.get(HexUtil.toHexString(addr));
        if (packet != null) {
            if (packet.isComplete()) {
                return false;
            }
            packet.markComplete();
            progress++;
            logger.d(stageName, "state = " + String.format("EraseFlash: %d/%d", progress, expectedCount));
        }
        return true;
    }

}
