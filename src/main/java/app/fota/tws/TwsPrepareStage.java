/*
 * Sends the dual partition query once and, on the first successful reply, stores six values from
 * it in the manager, then logs them back through the manager's getters. Later stages read these
 * values: the two values stored as max sizes become start addresses in TwsEraseCheckStage, and
 * byte 8 is sent there as the tx power.
 */
package app.fota.tws;

import app.fota.FotaStage;
import app.fota.RaceFotaManager;
import app.fota.util.HexUtil;
import app.mmi.packet.RawDataPacket;
import app.packet.Packet;

import java.util.Arrays;

/**
 * Reads the FOTA partition of both earbuds (0x1C00 [01], the dual form of the single query [00]).
 * The reply holds the partition id at byte 7, the storage type at byte 8, then the agent's
 * partition address and length and the partner's, four bytes LE each.
 */
public class TwsPrepareStage extends FotaStage {

    public TwsPrepareStage(RaceFotaManager manager) {
        super(manager);
        raceId = 0x1C00;
        stageName = "00_TwsInquiryFota";
    }

    @Override
    public void sendRequest() {
        logger.d("", "fota_step = Query TWS Partition Info");
        RawDataPacket packet = new RawDataPacket(new byte[]{0x01});
        packetQueue.offer(packet);
        packetMap.put(stageName, packet);
    }

    @Override
    public boolean handleResponse(int raceId, byte[] data, byte status, int raceType) {
        if (status != 0) {
            return false;
        }
        Packet packet = packetMap.get(stageName);
        if (packet.isComplete()) {
            return false;
        }
        packet.markComplete();
        // Byte 7 goes to setFotaType and byte 8 to setAgentTxPower; the four LE values follow from
        // byte 9.
        manager.setFotaType(data[7]);
        manager.setAgentTxPower(data[8]);
        // Each value is four bytes LE, so bytes 00 00 10 00 give 0x00100000. The last read ends at
        // byte 24, so the reply must be at least 25 bytes long.
        manager.setAgentMaxSize(HexUtil.bytesToIntLE(Arrays.copyOfRange(data, 9, 13)));
        manager.setAgentVersion(HexUtil.bytesToIntLE(Arrays.copyOfRange(data, 13, 17)));
        manager.setPartnerMaxSize(HexUtil.bytesToIntLE(Arrays.copyOfRange(data, 17, 21)));
        manager.setPartnerVersion(HexUtil.bytesToIntLE(Arrays.copyOfRange(data, 21, 25)));
        logger.d(stageName, "variable = agent partition: " + manager.getAgentMaxSize() + ", " + manager.getAgentVersion()
                + "; partner partition: " + manager.getPartnerMaxSize() + ", " + manager.getPartnerVersion());
        return true;
    }
}
