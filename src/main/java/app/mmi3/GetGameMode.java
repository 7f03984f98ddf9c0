/*
 * Reads one setting with command 2305 and reports the returned byte through notifyModeChanged. The
 * request payload is the value 6 as produced by shortToBytesLE. A reply counts as a success only
 * if it has at least 10 bytes and a 0 at offset 8.
 */
package app.mmi3;

import app.packet2.Command;
import app.packet2.CommandStatus;
import app.fota.util.HexUtil;
import app.listener2.MmiManager;

public class GetGameMode extends MmiStageBase {

    public GetGameMode(MmiManager mmi) {
        super(mmi);
        this.name = "GetGameMode";
        this.cmdId = 2305;
        this.groupId = 91;
    }

    @Override
    public void buildRequest() {
        byte[] payload = HexUtil.shortToBytesLE((short) 6);
        Command req = new Command((byte) 90, 2305, payload);
        this.queue.offer(req);
        this.requests.put(this.name, req);
    }

    @Override
    public void onResponse(int cmdId, byte[] payload, byte status, int respGroupId) {
        logger.d(this.name, "resp packet: " + HexUtil.toHexString(payload));
        if (cmdId != this.cmdId) {
            return;
        }

        Command req = this.requests.get(this.name);
        if (payload.length < 10) {
            this.success = false;
            req.setStatus(CommandStatus.Error);
            return;
        }
        if (payload[8] == 0) {
            this.success = true;
            req.setStatus(CommandStatus.Success);
        } else {
            this.success = false;
            req.setStatus(CommandStatus.Error);
            return;
        }

        // The value is reported only when byte 6 is 6, the same number sent in the request.
        // Success has already been recorded by this point.
        if (payload[6] != 6) {
            return;
        }

        byte value = payload[9];
        this.listener.notifyModeChanged(value);
    }
}
