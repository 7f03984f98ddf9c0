/*
 * Queries the agent's FOTA state with a QueryPacket and passes the reply's busy and rhoWindow
 * bytes, at indexes 7 and 8, to manager.onAgentState as a two-byte array. A failed status, or a
 * repeated reply for the completed packet, is rejected with false.
 */
package app.fota.stage;

import app.fota.FotaStage;
import app.fota.RaceFotaManager;
import app.mmi.packet.QueryPacket;
import app.packet.Packet;

public class QueryStateStage extends FotaStage {
    public QueryStateStage(RaceFotaManager manager) {
        super(manager);
        raceId = 0x1c04;
        stageName = "00_QueryState";
    }

    @Override
    public void sendRequest() {
        String log = "fota_step = FOTA QueryState";
        logger.d("", log);

        QueryPacket qp = new QueryPacket();
        packetQueue.offer(qp);
        packetMap.put(stageName, qp);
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
        byte busy = data[7];
        byte rhoWindow = data[8];
        byte queue[] = { busy, rhoWindow };
        manager.onAgentState(queue);
        return true;
    }
}
