/*
 * Reads an on/off state with command 11281, which carries no payload, and passes the returned byte
 * to notifyEvent.
 */
package app.mmi3;

import app.packet2.Command;
import app.packet2.CommandStatus;
import app.fota.util.HexUtil;
import app.listener2.MmiManager;

public class MmiStageIrGetOnOff extends MmiStageBase {

    public MmiStageIrGetOnOff(MmiManager mmi) {
        super(mmi);
        this.name = "MmiStage_IR_GetOnOff";
        this.cmdId = 11281;
        this.groupId = 91;
    }

    @Override
    public void buildRequest() {
        Command req = new Command((byte) 90, cmdId);
        this.queue.offer(req);
        this.requests.put(this.name, req);
    }

    @Override
    public void onResponse(int cmdId, byte[] payload, byte status, int respGroupId) {
        logger.d(this.name, "MmiStage_IR_GetOnOff resp packet: " + HexUtil.toHexString(payload));

        Command req = this.requests.get(this.name);
        // Only a 7-byte reply is accepted, with the state at offset 6. Any other length sets
        // success to false, status to -1 and the request to NotSend, and nothing is reported.
        if (payload.length != 7) {
            this.success = false;
            this.status = -1;
            req.setStatus(CommandStatus.NotSend);
            return;
        }
        req.setStatus(CommandStatus.Success);
        this.success = true;
        this.status = 0;

        byte onOff = payload[6];
        this.listener.notifyEvent(onOff);
    }
}
