/*
 * Builds one state write for the partner from the value given to the constructor and accepts one
 * successful reply for it; a non-zero status returns false without setting errorStatus.
 */
package app.fota.tws;

import app.fota.FotaStage;
import app.fota.RaceFotaManager;
import app.mmi.packet.SetConfigPacket;
import app.packet.Packet;

/**
 * Writes the partner's FOTA state: the state write 0x1C06 [state LE], relayed to the partner
 * inside 0x0D01.
 */
public class TwsPartitionStage extends FotaStage {
    /**
     * Only the low 16 bits are sent; the byte casts in sendRequest drop any higher bits.
     */
    private final int stateValue;

    public TwsPartitionStage(RaceFotaManager manager, int stateValue) {
        super(manager);
        raceId = 0x0D01;
        raceType = 0x5D;
        partnerCommandId = 0x1C06;
        partnerRaceType = 0x5B;
        sendToPartner = true;
        stageName = "FotaStage_PartnerWriteState";
        this.stateValue = stateValue;
    }

    @Override
    public void sendRequest() {
        // Low byte first: 0x0102 becomes {0x02, 0x01}.
        SetConfigPacket packet = new SetConfigPacket(new byte[]{(byte) stateValue, (byte) (stateValue >> 8)});
        packetQueue.offer(packet);
        packetMap.put(stageName, packet);
    }

    @Override
    public boolean handleResponse(int raceId, byte[] data, byte status, int raceType) {
        if (status != 0) {
            return false;
        }
        Packet packet = packetMap.get(stageName);
        // A repeated reply after the packet is complete returns false.
        if (packet.isComplete()) {
            return false;
        }
        packet.markComplete();
        return true;
    }
}
