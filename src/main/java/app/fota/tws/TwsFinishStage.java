/*
 * Queues one state query and, on its first successful reply, passes the two raw two-byte state
 * fields to the manager unchanged. Later replies for the same packet return false.
 */
package app.fota.tws;

import app.fota.FotaStage;
import app.fota.RaceFotaManager;
import app.mmi.packet.QueryPacket;
import app.packet.Packet;

/**
 * Reads the FOTA state of both earbuds (0x1C04): the agent's at bytes 7..8 and the partner's at
 * bytes 9..10 of the reply, each LE; the manager decides the next step from them.
 */
public class TwsFinishStage extends FotaStage {

    public TwsFinishStage(RaceFotaManager manager) {
        super(manager);
        raceId = 0x1C04;
        stageName = "00_TwsQueryState";
    }

    @Override
    public void sendRequest() {
        logger.d("", "fota_step = FOTA TWS QueryState");
        QueryPacket packet = new QueryPacket();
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
        // Reads bytes 7 to 10, so the reply must be at least 11 bytes long. Each pair is passed in
        // wire order, low byte first.
        manager.onDualQueryState(new byte[]{data[7], data[8]}, new byte[]{data[9], data[10]});
        return true;
    }
}
