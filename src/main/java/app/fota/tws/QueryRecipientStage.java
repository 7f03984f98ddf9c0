/*
 * Sends the role and accepts the first status-0 reply. The version bytes are routed to the manager
 * by the role the reply names, not by the role asked for.
 */
package app.fota.tws;

import app.fota.FotaStage;
import app.fota.RaceFotaManager;
import app.packet.Packet;
import app.role.DeviceRole2;

import java.util.Arrays;

/**
 * Reads one earbud's firmware version (0x1C07 [role]). The reply holds the role at byte 7, the
 * text length at byte 8 and the text from byte 9; the manager passes it on as the agent's or the
 * partner's version.
 */
public class QueryRecipientStage extends FotaStage {
    private final byte role;

    public QueryRecipientStage(RaceFotaManager manager, byte role) {
        super(manager);
        raceId = 0x1C07;
        raceType = 0x5D;
        stageName = "00_GetVersion";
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
        // The length byte is read unsigned and clamped to the bytes present: a length of 10 in a
        // 15-byte reply gives 6 bytes (9..14).
        int length = Math.min(data[8] & 0xFF, data.length - 9);
        byte[] version = Arrays.copyOfRange(data, 9, 9 + length);
        // Any role other than the partner's id, including an unexpected value, is treated as the
        // agent.
        if (data[7] == DeviceRole2.PARTNER.getId()) {
            manager.onPartnerInfo(version);
        } else {
            manager.onAgentInfo(version);
        }
        return true;
    }
}
