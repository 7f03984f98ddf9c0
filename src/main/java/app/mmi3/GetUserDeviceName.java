/*
 * Reads the user-set device name with a 2560 query for item nameQuery and reports it to the
 * listener. The third argument is false here, which keeps this name apart from the default name.
 * The request holds nameQuery and the value 100, two bytes each from shortToBytesLE. The reply's
 * length is in bytes 6 and 7, and the text starts at byte 8.
 */
package app.mmi3;

import app.packet2.Command;
import app.packet2.CommandStatus;
import app.fota.util.HexUtil;
import app.listener2.MmiManager;
import app.role.DeviceRole2;

import java.util.Arrays;

public class GetUserDeviceName extends MmiStageBase {

    protected short nameQuery = (short) 0xF201;

    public GetUserDeviceName(MmiManager mmi) {
        super(mmi);
        this.cmdId = 2560;
        this.groupId = 91;
    }

    @Override
    public void buildRequest() {
        byte[] id = HexUtil.shortToBytesLE(nameQuery);
        byte[] len = HexUtil.shortToBytesLE((short) 100);
        byte[] b = new byte[]{id[0], id[1], len[0], len[1]};

        Command req = new Command((byte) 90, 2560, b);
        this.queue.offer(req);
        this.requests.put(this.name, req);
    }

    @Override
    public void onResponse(int cmdId, byte[] payload, byte status, int respGroupId) {
        logger.d(this.name, "GetUserDeviceName " + (this.relay ? "Relay" : "") + " resp packet: " + HexUtil.toHexString(payload));
        if (cmdId != 2560) {
            return;
        }

        if (payload.length < 8) {
            return;
        }

        short len = HexUtil.bytesToShort(payload[7], payload[6]);
        logger.d(this.name, "GetUserDeviceName " + (!this.relay ? "" : "Relay") + " resp length: " + len);
        String name = "";
        if (len > 0) {
            // copyOfRange pads with zero bytes if 8 + len runs past the end of the payload.
            byte[] vBytes = Arrays.copyOfRange(payload, 8, 8 + len);
            try {
                // Malformed UTF-8 is replaced rather than thrown, so the printable-text fallback
                // runs only if the charset itself is unsupported.
                name = new String(vBytes, "UTF-8");
            } catch (Exception e) {
                logger.e(e);
                name = HexUtil.printableText(vBytes);
            }
        }
        Command req = this.requests.get(this.name);
        this.listener.notifyInfoUpdated(this.relay == false ? DeviceRole2.AGENT.getId() : DeviceRole2.PARTNER.getId(), true, false, name);
        req.setStatus(CommandStatus.Success);
        this.status = 0;
    }

}
