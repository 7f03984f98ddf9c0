/*
 * Requests firmware information (command 7177) for a given target role and reports hardware and
 * software strings to the listener. buildRequest builds the payload and hands it to sendPacket,
 * which is the step the relay subclass overrides, so both share the payload code. onResponse
 * checks the status and the data length byte, copies the data block and passes it to parseFwInfo.
 * parseFwInfo splits the block into text fields and calls notifyDeviceNameUpdated with target.
 */
package app.mmi3;

import app.packet2.Command;
import app.packet2.CommandStatus;
import app.fota.util.HexUtil;
import app.listener2.MmiManager;
import app.role.DeviceRole2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class GetFwInfo extends MmiStageBase {
    protected byte[] fwQuery = new byte[]{(byte) 0xFF};
    protected DeviceRole2 target;

    public GetFwInfo(MmiManager mmi, DeviceRole2 target) {
        super(mmi);
        this.name = "00_GetFwInfo";
        this.cmdId = 7177;
        this.groupId = 93;
        this.target = target;
    }

    @Override
    public void buildRequest() {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        // The payload is a length byte followed by the query bytes; with the default query it is
        // {0x01, 0xFF}.
        payload.write(fwQuery.length);
        // OutputStream declares that write(byte[]) can throw IOException, so the try is required
        // even though a ByteArrayOutputStream writes to memory.
        try {
            payload.write(fwQuery);
        } catch (IOException e) {
            e.printStackTrace();
        }

        Command req = new Command((byte) 90, 7177);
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

        if (payload.length < 10) {
            return;
        }
        byte dataType = payload[7];
        byte dataLen = payload[9];
        // Masking reads the length as 0..255, so a length byte of 0xC8 gives 200, not -56.
        int dataSize = dataLen & 0xFF;
        // The data block starts at offset 10; a reply too short to hold the stated length is
        // dropped.
        if (payload.length - 10 < dataSize) {
            return;
        }
        byte[] v = new byte[dataSize];
        System.arraycopy(payload, 10, v, 0, dataSize);
        parseFwInfo(v);
    }

    private void parseFwInfo(byte[] data) {
        String hw = "";
        String sw = "";
        // Data longer than 20 bytes is read as fixed fields: 20 bytes from offset 9 become hw and
        // 20 bytes from offset 29 become sw. Shorter data becomes sw as a whole, and hw stays
        // empty.
        if (data.length > 20) {
            byte[] chipId = new byte[6];
            System.arraycopy(data, 0, chipId, 0, 6);
            byte[] blVer = new byte[3];
            System.arraycopy(data, 6, blVer, 0, 3);
            byte[] fwHeader1 = new byte[20];
            System.arraycopy(data, 9, fwHeader1, 0, 20);
            byte[] fwHeader2 = new byte[20];
            System.arraycopy(data, 29, fwHeader2, 0, 20);
            byte b1 = blVer[0];
            byte b2 = blVer[1];
            byte b3 = blVer[2];
            int blMajor = HexUtil.bytesToUnsignedShort(chipId[3], chipId[2]);
            int blMimor = HexUtil.bytesToUnsignedShort(chipId[5], chipId[4]);
            hw = HexUtil.hexToAscii(HexUtil.toHexString(fwHeader1).replace(" ", ""));
            sw = HexUtil.hexToAscii(HexUtil.toHexString(fwHeader2).replace(" ", ""));
        } else {
            sw = HexUtil.hexToAscii(HexUtil.toHexString(data).replace(" ", ""));
        }

        listener.notifyDeviceNameUpdated(this.target, hw, sw);
    }

    /**
     * Queues the packet and records it under this.name, which onResponse uses to find it again.
     */
    protected void sendPacket(Command packet) {
        this.queue.offer(packet);
        this.requests.put(this.name, packet);
    }
}
