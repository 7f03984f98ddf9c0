/*
 * The same query as GetAgentChannelStage, on the FotaStage base: the first status-0 reply is
 * marked and reported to the manager, and failed or repeated replies are refused.
 */
package app.fota.tws;

import app.fota.FotaStage;
import app.fota.RaceFotaManager;
import app.packet.Packet;

/**
 * Asks which channel the agent is on (0x0CD4); byte 7 of the reply is 1 when the agent is the
 * right earbud.
 */
public class QueryTwsStateStage extends FotaStage {

    public QueryTwsStateStage(RaceFotaManager manager) {
        super(manager);
        raceId = 0x0CD4;
        stageName = "00_GetAgentChannel";
    }

    @Override
    public void sendRequest() {
        Packet packet = new Packet((byte) 0x5A, raceId);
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
        // Any byte-7 value other than 1, including 0, reports false.
        manager.onAgentRightChanged(data[7] == 0x01);
        return true;
    }
}
