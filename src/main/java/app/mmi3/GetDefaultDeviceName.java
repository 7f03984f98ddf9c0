/*
 * Reads the device's default name with a 2560 query for item queryId and reports it to the
 * listener. The request is four bytes: queryId, then the value 100, each as the two bytes from
 * shortToBytesLE. The reply carries a length in bytes 6 and 7 and the name text from byte 8.
 */
package app.mmi3;

import app.packet2.Command;
import app.packet2.CommandStatus;
import app.fota.util.HexUtil;
import app.listener2.MmiManager;
import app.role.DeviceRole2;

import java.util.Arrays;

public class GetDefaultDeviceName extends MmiStageBase {

    protected short queryId = (short) 0xF202;

    public GetDefaultDeviceName(MmiManager mmi) {
        super(mmi);
        this.cmdId = 2560;
        this.groupId = 91;
    }

    @Override
    public void buildRequest() {
        byte[] id = HexUtil.shortToBytesLE(queryId);
        byte[] len = HexUtil.shortToBytesLE((short) 100);
        byte[] payload = new byte[]{id[0], id[1], len[0], len[1]};
        Command req = new Command((byte) 90, 2560, payload);
        this.queue.offer(req);
        this.requests.put(this.name, req);
    }

    @Override
    public void onResponse(int cmdId, byte[] payload, byte status, int respGroupId) {
        logger.d(this.name, "GetDefaultDeviceName " + (this.relay ? "Relay" : "") + " resp packet: " + HexUtil.toHexString(payload));
        if (cmdId != 2560) {
            return;
        }
        // A reply shorter than 8 bytes has no length field, so it is dropped.
        if (payload.length < 8) {
            return;
        }

        Command req = this.requests.get(this.name);
        short len = HexUtil.bytesToShort(payload[7], payload[6]);
        logger.d(this.name, "GetDefaultDeviceName " + (!this.relay ? "" : "Relay") + " resp length: " + len);
        String name = "";
        if (len > 0) {
            // copyOfRange pads with zero bytes if 8 + len runs past the end of the payload.
            name = HexUtil.printableText(Arrays.copyOfRange(payload, 8, 8 + len));
        }
        // The third argument is true here and false in GetUserDeviceName. The role is AGENT unless
        // relay is set.
        this.listener.notifyInfoUpdated(this.relay == false ? DeviceRole2.AGENT.getId() : DeviceRole2.PARTNER.getId(), true, true, name);
        req.setStatus(CommandStatus.Success);
        this.status = 0;
    }

}
