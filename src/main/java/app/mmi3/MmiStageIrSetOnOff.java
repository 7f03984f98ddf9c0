/*
 * Sets an on/off state with command 11280 and a one-byte payload, 1 for on and 0 for off, with
 * autoRetry enabled. When the reply status is 0 the listener receives the value that was sent;
 * otherwise it receives 0xFF. Callers therefore see 0, 1 or 0xFF.
 */
package app.mmi3;

import app.packet2.Command;
import app.packet2.CommandStatus;
import app.fota.util.HexUtil;
import app.listener2.MmiManager;

public class MmiStageIrSetOnOff extends MmiStageBase {

    byte onOff;

    public MmiStageIrSetOnOff(MmiManager mmi, boolean on) {
        super(mmi);
        this.name = "MmiStage_IR_SetOnOff";
        this.onOff = (byte) (on == false ? 0x00 : 0x01);
        this.cmdId = 11280;
        this.groupId = 91;
        this.autoRetry = true;
    }

    @Override
    public void buildRequest() {
        byte[] payload = new byte[]{this.onOff};
        Command req = new Command((byte) 90, this.cmdId, payload);
        this.queue.offer(req);
        this.requests.put(this.name, req);
    }

    @Override
    public void onResponse(int cmdId, byte[] payload, byte status, int respGroupId) {
        logger.d(this.name, "MmiStage_IR_SetOnOff resp packet: " + HexUtil.toHexString(payload));
        // Replies for any other command are ignored and leave the request's status unchanged.
        if (cmdId != this.cmdId) {
            return;
        }

        Command req = this.requests.get(this.name);
        if (status == 0) {
            this.listener.notifyEvent(this.onOff);
            req.setStatus(CommandStatus.Success);
            return;
        }

        this.listener.notifyEvent((byte) 0xFF);
        req.setStatus(CommandStatus.NotSend);
    }

}
