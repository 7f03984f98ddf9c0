/*
 * Sends one packet naming the role. On the first status-0 reply it marks the packet and hands the
 * reported role and interval to the manager; a failed or repeated reply is refused.
 */
package app.fota.core;

import app.fota.FotaStage;
import app.fota.RaceFotaManager;
import app.fota.util.HexUtil;
import app.packet.Packet;

/**
 * Asks one earbud for its transmit interval (0x1C1C [role]); the reply holds the role at byte 7
 * and the interval in ms at bytes 8..9 (LE), which the manager passes on. A device that does not
 * answer is passed over: the manager starts the next stage when this one times out.
 */
public class InitStateStage extends FotaStage {
    private final byte role;

    public InitStateStage(RaceFotaManager manager, byte role) {
        super(manager);
        raceId = 0x1C1C;
        stageName = "00_QueryTransmitInterval";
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
        // A failed status leaves the packet unmarked and the manager is not told.
        if (status != 0) {
            return false;
        }
        Packet packet = packetMap.get(stageName);
        if (packet.isComplete()) {
            return false;
        }
        packet.markComplete();
        // Byte 9 is passed before byte 8 so the little-endian pair reads correctly: 0x14 at byte 8
        // and 0x00 at byte 9 give 20 ms.
        manager.notifyTransmitInterval(data[7], HexUtil.bytesToShort(data[9], data[8]));
        return true;
    }
}
