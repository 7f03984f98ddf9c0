/*
 * Turns each present block into 256-byte flash frames, drops blank ones, and sends the rest in
 * MultiPartPacket batches of up to batchSize parts. Each part carries a one-byte CRC and its
 * little-endian flash address. Each batch is keyed in packetMap by the hex of its first part's id,
 * and handleResponse completes the batch whose key equals the first address in a reply.
 * isCompleted reports done only when every batch is complete.
 */
package app.fota.stage;

import app.fota.FotaStage;
import app.fota.RaceFotaManager;
import app.fota.util.BlankCheck;
import app.fota.util.Crc16;
import app.fota.util.HexUtil;
import app.mmi.packet.MultiPartPacket;
import app.mmi.packet.PacketPart;
import app.packet.Packet;
import java.util.Arrays;
import java.util.LinkedList;

public class WriteStage extends FotaStage {

    private int expectedCount = 0;

    public WriteStage(RaceFotaManager manager) {

        super(manager);
        raceId = 0x0402;
        writeCount = 0;
        awaitAllResponses = true;
        stageName = "12_Write";
    }

    @Override
    public boolean isCompleted() {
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
        String log = "fota_step = Write Flash";
        logger.d("", log);

        LinkedList<PacketPart> resC0s = new LinkedList<>();
        for (Block block : blocks.values()) {
            if (!block.present) {
                continue;
            }

            int binStart = HexUtil.bytesToIntLE(block.address);
            // block.address is read little-endian and the block spans length bytes from it;
            // block.data must hold that many bytes for the copies below.
            int binEnd = binStart + block.length;
            int relativeAddr = 0;
            while (binStart < binEnd) {
                byte[] packetContent = new byte[DATA_FRAME_SIZE];
                Arrays.fill(packetContent, (byte) 0x0000);
                // Every frame is 256 bytes except the last, which takes what is left; a length of
                // 1000 gives frames of 256, 256, 256 and 232.
                int len = (binStart + 256 > binEnd)
                    ? binEnd - binStart : 256;
                byte[] flashData = new byte[256];
                // (byte) 0xFFFF narrows to 0xFF, so a short last frame is padded with 0xFF and the
                // CRC always covers all 256 bytes.
                Arrays.fill(flashData, (byte) 0xFFFF);
                System.arraycopy(block.data, relativeAddr, flashData, 0, len);
                relativeAddr += 256;
                binStart += 256;
                if (BlankCheck.isBlank(flashData)) {
                    // skip if blank
                } else {
                    Crc16 crc16 = new Crc16((byte) 0);
                    crc16.update(flashData);
                    byte crcValue = (byte) crc16.getValue(); // CRC 值需要轉 byte
                    packetContent[0] = crcValue;

                    // binStart has already advanced, so subtracting 256 gives this frame's start
                    // address.
                    byte[] addr = HexUtil.intToBytesLE(binStart - 256);
                    System.arraycopy(addr, 0, packetContent, 1, 4);

                    System.arraycopy(flashData, 0, packetContent, 5, 256);
                    PacketPart pp = new PacketPart(crcValue, addr, flashData);
                    resC0s.add(pp);
                }
            }
        }

        // List 分批放入每批為 段數量
        for (int i = 0; i < resC0s.size() && i + batchSize <= resC0s.size(); i += batchSize) {
            LinkedList<PacketPart> ppc0s = new LinkedList<>();
            for (int j = 0; j < batchSize; j++) {
                ppc0s.add(resC0s.get(i + j));
            }
            sendBatch(ppc0s);
        }

        // The leftover parts go out as one last batch, here 10 % 4 = 2 parts from index 8.
        if (resC0s.size() % batchSize > 0) {
            LinkedList<PacketPart> ppc0s = new LinkedList<>();
            int subListStart = resC0s.size() - resC0s.size() % batchSize;
            for (int i = subListStart; i < resC0s.size(); i++) {
                ppc0s.add(resC0s.get(i));
            }
            sendBatch(ppc0s);
        }
        // Counts the whole queue, so it matches the number of batches only if the queue was empty
        // on entry.
        expectedCount = packetQueue.size();
        progress = 0;
    }

    int DATA_FRAME_SIZE = 261;

    @Override
    public String describeResponse(int raceId, byte[] data, int raceType) {
        String describe = "";
        try {
            int dataPos = 6;
            byte status = data[dataPos++];
            byte partition = data[dataPos++];

            byte addrCnt = data[dataPos++];
            // After the status and partition bytes comes a count, then that many 4-byte addresses.
            int addrLen = addrCnt * 4;
            byte[] addrs = new byte[addrLen];
            System.arraycopy(data, dataPos, addrs, 0, addrLen);
            dataPos += addrLen;

            describe = "rsp = " + stageName + ", race_id = 0x" + HexUtil.shortToHex((short) raceId);
            for (int i = 0; i < addrCnt; i++) {
                byte[] addr = new byte[4];
                System.arraycopy(addrs, i * 4, addr, 0, 4);
                describe += ", flash_address = " + HexUtil.toHexString(addr);
            }
            describe += ", race_type = 0x" + HexUtil.toHexByte((byte) raceType);
            describe += ", status = 0x" + HexUtil.toHexByte(status);
        } catch (Exception e) {
            logger.e(e);
        }
        return describe;
    }

    @Override
    public boolean handleResponse(int raceId, byte[] data, byte status, int raceType) {
        if (status != 0) {
            return false;
        }
        int dataPos = 7;
        byte partition = data[dataPos++];

        // The count is read unsigned and multiplied by four. A count of zero, or an address list
        // running past data, is rejected.
        int addrs1 = (data[dataPos++] & 0xFF) * 4;
        if (addrs1 < 4 || data.length - dataPos < addrs1) {
            return false;
        }

        byte[] addr1 = new byte[addrs1];
        System.arraycopy(data, dataPos, addr1, 0, addrs1);
        dataPos += addrs1;

        byte[] addr2 = new byte[4];
        System.arraycopy(addr1, 0, addr2, 0, 4);

        // Only the first address is used for matching; a reply with no matching batch is still
        // accepted but adds no progress.
        Packet packet = packetMap.get(HexUtil.toHexString(addr2));

        if (packet != null) {
            if (packet.isComplete()) {
                return false;
            }
            packet.markComplete();
            progress++;
            logger.d(stageName, "state = " + String.format("WriteFlash: %d / %d", progress, expectedCount));
        }
        return true;
    }

    void sendBatch(LinkedList<PacketPart> argRec) {
        PacketPart[] partsC0s = argRec.toArray(new PacketPart[argRec.size()]);
        if (partsC0s.length != 0) {
            MultiPartPacket mpp = new MultiPartPacket(manager.getAgentTxPower(),
                    (byte) partsC0s.length, partsC0s);
            packetQueue.offer(mpp);
            packetMap.put(HexUtil.toHexString(partsC0s[0].id), mpp);
            // writeCount grows once per non-empty batch.
            writeCount++;
        }
    }
}
