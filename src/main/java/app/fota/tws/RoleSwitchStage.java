/*
 * Sends 0x0CD7 with no payload and only acknowledges it: the first status-0 reply marks the
 * packet, and repeats are refused.
 */
package app.fota.tws;

import app.fota.FotaStage;
import app.fota.FotaStatus2;
import app.fota.RaceFotaManager;
import app.packet.Packet;

/**
 * Asks the earbuds to swap agent and partner (0x0CD7), so the app can update the other one. The
 * swap itself is reported later by the RHO-done packet the manager watches for.
 */
public class RoleSwitchStage extends FotaStage {

    public RoleSwitchStage(RaceFotaManager manager) {
        super(manager);
        raceId = 0x0CD7;
        raceType = 0x5D;
        stageName = "29_RoleSwitch";
    }

    @Override
    public void sendRequest() {
        Packet packet = new Packet((byte) 0x5A, raceId);
        packetQueue.offer(packet);
        packetMap.put(stageName, packet);
    }

    @Override
    public boolean handleResponse(int raceId, byte[] data, byte status, int raceType) {
        // A failed status records RHO_FAIL before refusing the reply; unlike RecipientStage,
        // errorOccurred is not set here.
        if (status != 0) {
            errorStatus = FotaStatus2.RHO_FAIL;
            return false;
        }
        Packet packet = packetMap.get(stageName);
        if (packet.isComplete()) {
            return false;
        }
        packet.markComplete();
        return true;
    }
}
