/*
 * Opens the transaction by queuing one ResetPacket under stageName. The first reply with zero
 * status marks it complete and returns true, while failed or repeated replies return false without
 * touching it.
 */
package app.fota.stage;

import app.fota.FotaStage;
import app.fota.RaceFotaManager;
import app.mmi.packet.ResetPacket;
import app.packet.Packet;

public class StartTransactionStage extends FotaStage {
    public StartTransactionStage(RaceFotaManager man) {
        super(man);
        raceId = 0x1c0a;
        stageName = "01_StartTranscation";
    }

    @Override
    public void sendRequest() {
        ResetPacket resetPacket = new ResetPacket();
        packetQueue.offer(resetPacket);
        packetMap.put(stageName, resetPacket);
    }

    @Override
    public boolean handleResponse(int raceId, byte[] data, byte status, int raceType) {
        // get status, if status is not success, return false
        if (status != 0) {
            return false;
        }

        Packet p = packetMap.get(stageName);
        if (p.isComplete())
            return false;

        p.markComplete();
        return true;

    }
}
