/*
 * The no-reply counter is static, so it spans every PingStage instance: building a new stage does
 * not reset it, and only a successful reply or resetNoRespCount does.
 */
package app.fota.tws;

import app.fota.FotaStage;
import app.fota.RaceFotaManager;
import app.packet.Packet;

/**
 * Keeps the link alive while the app waits for the commit (0x1C1B [01, role]). The count of pings
 * without a reply is shared: each send adds one, each reply sets it back to zero, and the manager
 * gives up past three.
 */
public class PingStage extends FotaStage {
    private static int noRespCount = 0;
    private final byte role;

    public PingStage(RaceFotaManager manager, byte role) {
        super(manager);
        raceId = 0x1C1B;
        raceType = 0x5D;
        stageName = "FotaStageTwsPing";
        this.role = role;
    }

    public static int getNoRespCount() {
        return noRespCount;
    }

    public static void resetNoRespCount() {
        noRespCount = 0;
    }

    @Override
    public void sendRequest() {
        // Counted when sent, before any reply: three pings sent with none answered leave the count
        // at 3.
        noRespCount++;
        Packet packet = new Packet((byte) 0x5A, raceId, new byte[]{0x01, role});
        packetQueue.offer(packet);
        packetMap.put(stageName, packet);
    }

    @Override
    public boolean handleResponse(int raceId, byte[] data, byte status, int raceType) {
        // A failed status keeps the count, so an error reply counts the same as no reply.
        if (status != 0) {
            return false;
        }
        Packet packet = packetMap.get(stageName);
        if (packet.isComplete()) {
            return false;
        }
        packet.markComplete();
        resetNoRespCount();
        return true;
    }
}
