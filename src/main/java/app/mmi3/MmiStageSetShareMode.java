/*
 * Switches share mode with command 4353 and forwards the reply's result byte at offset 6 to the
 * listener. The request sends 0xB6 to enable or 0xB5 to disable, followed by 0x00.
 */
package app.mmi3;

import app.packet2.Command;
import app.packet2.CommandStatus;
import app.fota.util.HexUtil;
import app.listener2.MmiManager;

import java.io.ByteArrayOutputStream;

public class MmiStageSetShareMode extends MmiStageBase {

    boolean shareEnabled = false;

    public MmiStageSetShareMode(MmiManager mmi, boolean enable) {
        super(mmi);
        this.name = "MmiStageSetShareMode";
        this.shareEnabled = enable;
        this.cmdId = 4353;
        this.groupId = 91;
    }

    @Override
    public void buildRequest() {

        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        // write(int) keeps only the low eight bits, so 0xB6 goes out as a single byte.
        payload.write(this.shareEnabled == true ? 0xB6 : 0xB5);
        payload.write(0x00);

        Command req = new Command((byte) 90, this.cmdId, payload.toByteArray());
        this.queue.offer(req);
        this.requests.put(this.name, req);
    }

    @Override
    public void onResponse(int cmdId, byte[] payload, byte respGroupId, int status) {
        logger.d(this.name, "resp packet: " + HexUtil.toHexString(payload));
        if (cmdId != this.cmdId) {
            return;
        }
        Command req = this.requests.get(this.name);
        // The result is reported either way, but only 0 marks the request Success. A nonzero
        // result leaves the request's status as it was.
        if (payload[6] == 0) {
            this.listener.notifySetShareModeStatus(payload[6]);
            req.setStatus(CommandStatus.Success);
        } else {
            this.listener.notifySetShareModeStatus(payload[6]);
        }
    }
}
