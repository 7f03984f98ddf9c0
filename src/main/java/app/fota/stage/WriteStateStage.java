/*
 * Writes a 16-bit state value to the device as a single SetConfigPacket, and completes on the
 * first successful reply.
 */
package app.fota.stage;

import app.fota.RaceFotaManager;
import app.fota.FotaStage;
import app.mmi.packet.SetConfigPacket;
import app.packet.Packet;

public class WriteStateStage extends FotaStage {

    private int stateValue = 0;

    public WriteStateStage(RaceFotaManager manager, int stateValue) {
        super(manager);
        raceId = 0x1C06;
        this.stateValue = stateValue;

        stageName = "FotaStage_WriteState";
    }

    @Override
    public void sendRequest(){

        // Little-endian with bits above 16 dropped: a stateValue of 0x0102 becomes {0x02, 0x01}.
        byte[] one = new byte[2];
        one[0] = (byte) (stateValue & 0xFF);
        one[1] = (byte) ((stateValue >> 8) & 0xFF);

        SetConfigPacket packet = new SetConfigPacket(one);
        packetQueue.offer(packet);
        pendingPackets.put(stageName, packet);
    }

    @Override
    public boolean handleResponse(int cmdId, byte[] data, byte status, int raceType) {
        if (status != 0) {
            return false;
        }

        // The packet is tracked under stageName, so a second successful reply returns false.
        Packet packet = pendingPackets.get(stageName);
        if (packet.isComplete()) {
            return false;
        } else {
            packet.markComplete();
        }

        return true;
    }

}
