/*
 * Sends the integrity check to the recipient given at construction and turns the reply into a skip
 * decision for later stages. sendRequest queues one packet under stageName with payload 0x01,
 * recipient and agent tx power. handleResponse finds that packet there, marks it complete and
 * counts progress on success. Unlike the relay variant, a failed reply from recipient 0x01 still
 * counts as done.
 */
package app.fota.stage;

import app.fota.FotaStage;
import app.fota.RaceFotaManager;
import app.fota.StageSkip.SkipType;
import app.packet.Packet;
import java.io.ByteArrayOutputStream;

public class CheckIntegrityStage extends FotaStage {

    private byte recipient = 0x00;
    private boolean completed = false;

    /**
     * Constructs a FotaStage object.
     */
    public CheckIntegrityStage(RaceFotaManager manager, byte recipient) {
        super(manager);
        raceId = 0x1C01;
        this.recipient = recipient;
        raceType = 0x5D;
        stageName = "04_CheckIntegrity";
    }

    @Override
    public boolean isCompleted() {
        return completed;
    }

    @Override
    public void sendRequest() {
        Packet packet = new Packet((byte) 0x5A, 0x1C01);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        os.write(0x01);
        os.write(recipient);
        os.write(manager.getAgentTxPower());
        packet.setPayload(os.toByteArray());
        packetQueue.offer(packet);
        packetMap.put(stageName, packet);
    }

    @Override
    public boolean handleResponse(int raceId, byte[] data, byte status, int raceType) {
        Packet packet = packetMap.get(stageName);
        if (packet != null) {
            completed = true;
            if (packet.isComplete())
                return false;
        }

        int dataPos = 7;
        byte recipientCount = data[dataPos++];
        logger.d(stageName, String.format("state = recipientCount: %02X", recipientCount));
        byte recipient = data[dataPos++];
        logger.d(stageName, String.format("state = recipient: %02X", recipient));
        byte storageType = data[dataPos++];
        logger.d(stageName, String.format("state = storageType: %02X", storageType));

        // no matter success or fail, status will be set...
        if(status == (byte)0) {
            packet.markComplete();
            // On success the skip result depends on the manager's skip type: All_stages yields
            // None, and any other value yields WritePartnerStateCheckIntegrity_stages.
            skipResult = (manager.getSkipType() == SkipType.All_stages)
                    ? SkipType.None : SkipType.WritePartnerStateCheckIntegrity_stages;
            progress++;
        } else {
            // Tests the recipient byte read from the reply, since the local shadows the field. A
            // 0x01 reply is accepted despite the nonzero status, while any other recipient sets
            // errorOccurred.
            if (recipient == (byte) 0x01) {
                packet.markComplete();
                skipResult = SkipType.WritePartnerStateCheckIntegrity_stages;
                progress++;
            } else {
                skipResult = SkipType.WritePartnerStateCheckIntegrity_stages;
                errorOccurred = true;
            }
        }
        return true;
    }

}
