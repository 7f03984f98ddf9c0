/*
 * Queues one commit packet, keyed by the stage name, and accepts one successful reply for it; a
 * non-zero status sets errorStatus to COMMIT_FAIL and returns false.
 */
package app.fota.tws;

import app.fota.FotaStage;
import app.fota.FotaStatus2;
import app.fota.RaceFotaManager;
import app.packet.Packet;

/**
 * Commits the new image on both earbuds (0x1C11); they reboot into it, and the manager judges the
 * commit by the states read after the reconnect.
 */
public class TwsCommitStage extends FotaStage {

    public TwsCommitStage(RaceFotaManager manager) {
        super(manager);
        raceId = 0x1C11;
        stageName = "29_TwsCommit";
    }

    @Override
    public void sendRequest() {
        logger.d("", "fota_step = TWS Commit");
        Packet packet = new Packet((byte) 0x5A, raceId);
        packetQueue.offer(packet);
        packetMap.put(stageName, packet);
    }

    @Override
    public boolean handleResponse(int raceId, byte[] data, byte status, int raceType) {
        if (status != 0) {
            errorStatus = FotaStatus2.COMMIT_FAIL;
            return false;
        }
        Packet packet = packetMap.get(stageName);
        // Only the first reply marks the packet complete. A repeated reply returns false and
        // changes nothing. sendRequest must run first so the packet is in packetMap.
        if (packet.isComplete()) {
            return false;
        }
        packet.markComplete();
        return true;
    }
}
