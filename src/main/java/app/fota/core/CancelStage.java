/*
 * Queues one packet and accepts its first reply whatever the status, refusing any repeat. Because
 * isCompleted stays false, the stage itself never finishes the run.
 */
package app.fota.core;

import app.fota.FotaStage;
import app.fota.RaceFotaManager;
import app.packet.Packet;

/**
 * Tells the device the app stops the FOTA run (0x1C03 [07, 1 single | 3 dual, reason]). The
 * stage never completes: once its reply is in, the manager's retry timer runs out on it and the
 * manager reports USER_CANCELED.
 */
public class CancelStage extends FotaStage {
    private final boolean dual;
    private final byte reason;

    public CancelStage(RaceFotaManager manager, boolean dual, byte reason) {
        super(manager);
        raceId = 0x1C03;
        stageName = "CancelFota";
        this.dual = dual;
        this.reason = reason;
    }

    @Override
    public void sendRequest() {
        logger.d("", "fota_step = Cancel FOTA");
        // Example payload: a dual cancel with reason 2 is {07, 03, 02}, and a single one is {07,
        // 01, 02}.
        Packet packet = new Packet((byte) 0x5A, raceId, new byte[]{0x07, (byte) (dual ? 3 : 1), reason});
        packetQueue.offer(packet);
        packetMap.put(stageName, packet);
    }

    @Override
    public boolean isCompleted() {
        return false;
    }

    @Override
    public boolean handleResponse(int raceId, byte[] data, byte status, int raceType) {
        Packet packet = packetMap.get(stageName);
        // A second reply finds the packet already marked and is refused.
        if (packet.isComplete()) {
            return false;
        }
        packet.markComplete();
        return true;
    }
}
