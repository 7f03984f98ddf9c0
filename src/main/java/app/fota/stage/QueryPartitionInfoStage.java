/*
 * Asks the device for partition information and checks the agent update file against it. The
 * single request is a one-byte RawDataPacket. The reply's partition ID, the byte after it, the
 * partition address and the partition length are handed to the manager. Later stages read them
 * back, for example getAgentMaxSize as the start of the erase-status range. A file that is too
 * large sets an error status, but the reply is still accepted.
 */
package app.fota.stage;

import app.fota.FotaStage;
import app.fota.FotaStatus2;
import app.fota.RaceFotaManager;
import app.fota.util.HexUtil;
import app.mmi.packet.RawDataPacket;
import app.packet.Packet;
import java.io.InputStream;

/**
 * 查詢 partition 資訊並檢查更新檔大小.
 */
public class QueryPartitionInfoStage extends FotaStage {

    /**
     * 構建一個 update state 狀態物件.
     */
    public QueryPartitionInfoStage(RaceFotaManager manager) {
        super(manager);
        raceId = 0x1C00;
        stageName = "00_InquiryFota";
    }

    @Override
    public void sendRequest() {
        String log = "fota_step = Query Partition Info";
        logger.d("", log);

        byte[] payload = {
                0x00,
        };

        RawDataPacket rsq = new RawDataPacket(payload);
        packetQueue.offer(rsq);
        packetMap.put(stageName, rsq);
    }

    @Override
    public boolean handleResponse(int raceId, byte[] data, byte status, int raceType) {
        //get status, if status is not success, return false
        if (status != 0) {
            return false;
        }

        Packet packet = packetMap.get(stageName);

        if (packet.isComplete()) {
            return false;
        }
        packet.markComplete();

        // Fields from index 7 are the partition ID, one byte stored through setAgentTxPower, four
        // bytes of little-endian partition address and four of partition length, so data needs at
        // least 17 bytes.
        int dataPos = 7;
        byte partitionId = data[dataPos++];
        manager.setFotaType(partitionId);
        logger.d(stageName, "variable = partition ID: " + partitionId);

        byte storageType = data[dataPos++];
        manager.setAgentTxPower(storageType);
        logger.d(stageName, "variable = storageType: " + storageType);

        byte[] data2 = new byte[4];
        System.arraycopy(data, dataPos, data2, 0, 4);
        dataPos += 4;
        int agentMaxSize = HexUtil.bytesToIntLE(data2);
        manager.setAgentMaxSize(agentMaxSize);
        logger.d(stageName, "variable = partitionAddress: "+ HexUtil.toHexString(data2)+
                " =  " + agentMaxSize);
        // ====== check agent's bin file ===========
        byte[] data4 = new byte[4];
        System.arraycopy( data, dataPos, data4, 0, 4);
        int partitionLength = HexUtil.bytesToIntLE(data4);
        // The partition length is stored with setAgentVersion and read back below to set the size
        // limit.
        manager.setAgentVersion(partitionLength);
        logger.d(stageName, "variable = partitionLength: " + HexUtil.toHexString(data4)+
                "  = " + partitionLength);
        InputStream is = manager.getAgentStream();
        int rightSize;
        int leftSize;
        if (manager.isAgentRight()) {
            // The limit is the partition length minus 0x1000; a limit of zero or less turns its
            // check off.
            rightSize = manager.getAgentVersion() - 0x1000;
            leftSize = manager.getAgentVersion() - 0x1000;
        } else {
            leftSize = manager.getAgentVersion() - 0x1000;
            rightSize = manager.getAgentVersion() - 0x1000;
        }
        try {
            // The file size comes from available() and is rounded up to a multiple of 0x1000. For
            // example, 5000 bytes becomes 8192, which passes against a partition length of 0x10000
            // (limit 61440).
            int rightBinSize = is.available();
            int leftBinSize = is.available();
            leftBinSize = (leftBinSize % 0x1000 == 0) ?
                    leftBinSize : (leftBinSize / 0x1000 + 1) * 0x1000;
            rightBinSize = (rightBinSize % 0x1000 == 0) ?
                    rightBinSize : (rightBinSize / 0x1000 + 1) * 0x1000;
            if(rightSize > 0 && rightBinSize > rightSize ) {
                logger.e(stageName, "error = Right Bin File Size is too large");
                errorOccurred = true;
                errorStatus = FotaStatus2.FOTA_BIN_FILE_SIZE_TOO_LARGE;
            }
            if (leftSize > 0 && leftBinSize  > leftSize) {
                logger.e(stageName, "error = Left Bin File Size is too large");
                errorOccurred = true;
                errorStatus = FotaStatus2.FOTA_BIN_FILE_SIZE_TOO_LARGE;
            }
        } catch (Exception e) {
            logger.e(e);
            errorOccurred = true;
            errorStatus = FotaStatus2.EXCEPTION;
        }
        return true;
    }
}
