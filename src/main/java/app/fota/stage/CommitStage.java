/*
 * Sends the commit request, a single 0x00 byte under raceId 0x1c02, and completes on the first
 * successful reply. While no error is recorded, every call to isErrorOccurred logs and asks the
 * manager to retry the current stage, so each poll without an error triggers a retry.
 */
package app.fota.stage;

import app.fota.FotaStage;
import app.fota.FotaStatus2;
import app.fota.RaceFotaManager;
import app.packet.Packet;

public class CommitStage extends FotaStage {

    /**
     * Constructs a FotaStage object.
     */
    public CommitStage(RaceFotaManager manager) {
        super(manager);
        raceId = 0x1c02;
        raceType = 0x5A;
        stageName = "05_Commit";
    }

    @Override
    public boolean isErrorOccurred() {
        if (!errorOccurred) {
            logger.d(stageName, "state = wait for Disconnected/RHO Done event with timeout 15 sec");
            manager.retryCurrentStage();
        }
        return super.isErrorOccurred();
    }

    @Override
    public void sendRequest() {
        String log = "fota_step = Commit";
        logger.d("", log);

        Packet packet = new Packet((byte) 0x5A, raceId, new byte[]{0x00});
        packetQueue.offer(packet);
        packetMap.put(stageName, packet);
    }

    @Override
    public boolean handleResponse(int raceId, byte[] data, byte status, int raceType) {
        // get status, if status is not success, return false
        if (status != 0) {
            // A nonzero status is recorded as COMMIT_FAIL before the reply is rejected.
            errorOccurred = true;
            errorStatus = FotaStatus2.COMMIT_FAIL;
            return false;
        }

        Packet p = packetMap.get(stageName);
        // A repeated successful reply for the already completed packet is rejected with false.
        if (p.isComplete())
            return false;
        p.markComplete();
        return true;
    }
}
