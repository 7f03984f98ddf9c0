/*
 * Every accepted level is passed to the manager before the check, so the manager receives the
 * level even when the run stops.
 */
package app.fota.tws;

import app.fota.FotaStage;
import app.fota.FotaStatus2;
import app.fota.RaceFotaManager;
import app.packet.Packet;

/**
 * Reads one earbud's battery level (0x0CD6 [role]; the level is at byte 8 of the reply) and stops
 * the run with BATTERY_LEVEL_LOW when it is under the manager's threshold. It runs before the
 * queries and before each commit.
 */
public class RecipientStage extends FotaStage {
    private final byte role;

    public RecipientStage(RaceFotaManager manager, byte role) {
        super(manager);
        raceId = 0x0CD6;
        stageName = "00_GetBattery";
        this.role = role;
    }

    @Override
    public void sendRequest() {
        Packet packet = new Packet((byte) 0x5A, raceId, new byte[]{role});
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
        // Read unsigned: a byte of 0xC8 is 200, not -56.
        int level = data[8] & 0xFF;
        manager.notifyBatteryStatus(role, level);
        // The test is strictly below: with a threshold of 30, a level of 30 passes and 29 stops
        // the run. The reply still returns true, so the failure travels through errorOccurred
        // rather than a refused reply.
        if (level < manager.getBatteryThreshold()) {
            logger.e(stageName, "error = battery level " + level + " is under the threshold");
            errorOccurred = true;
            errorStatus = FotaStatus2.BATTERY_LEVEL_LOW;
        }
        return true;
    }
}
