/*
 * Requests firmware version text (command 7175) for a target role and passes it to the listener
 * through notifyNameChanged. The request payload is a length byte plus the query, {0x01, 0xFF},
 * and sending goes through the overridable sendPacket. A reply with zero status marks the request
 * Success before any parsing, so a reply without usable data still counts as done.
 */
package app.mmi3;

import app.packet2.Command;
import app.packet2.CommandStatus;
import app.fota.util.HexUtil;
import app.listener2.MmiManager;
import app.role.DeviceRole2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class GetFwVersion extends MmiStageBase {
    private byte[] query = new byte[]{(byte) 0xFF};
    private DeviceRole2 target;

    public GetFwVersion(MmiManager mmi, DeviceRole2 target) {
        super(mmi);
        this.target = target;
        this.name = "00_GetFwVersion";
        this.cmdId = 7175;
        this.groupId = 93;
    }

    @Override
    public void buildRequest() {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        payload.write(this.query.length);
        try {
            payload.write(this.query);
        } catch (IOException e) {
            e.printStackTrace();
        }

        Command req = new Command((byte) 90, 7175);
        req.setPayload(payload.toByteArray());
        sendPacket(req);
    }

    @Override
    public void onResponse(int cmdId, byte[] payload, byte status, int respGroupId) {
        logger.d(this.name, "resp status: " + status);
        Command req = this.requests.get(this.name);
        if (status != 0) {
            req.setStatus(CommandStatus.NotSend);
            return;
        }

        req.setStatus(CommandStatus.Success);
        // offset 7 is data
        if (payload.length >= 10 && payload[7] == 0x01) {
            // Only a reply of at least 10 bytes with 0x01 at offset 7 is parsed. The text length
            // is byte 9, read as 0..255.
            byte dataType = payload[8];
            byte dataLen = payload[9];
            int dataSize = dataLen & 0xFF;
            // The text starts at offset 10; if fewer bytes remain than the length says, nothing is
            // reported.
            if (payload.length - 10 < dataSize) {
                return;
            }
            byte[] v = new byte[dataSize];
            System.arraycopy(payload, 10, v, 0, dataSize);

            listener.notifyNameChanged(target, HexUtil.printableText(v));
        }
    }

    protected void sendPacket(Command packet) {
        this.queue.offer(packet);
        this.requests.put(this.name, packet);
    }
}
