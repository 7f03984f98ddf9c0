/*
 * Writes a one-byte index with command 2561, sending two fixed bytes followed by vaIndex, and
 * reports the reply to the listener with the role.
 */
package app.mmi3;

import app.packet2.Command;
import app.packet2.CommandStatus;
import app.listener2.MmiManager;
import app.role.DeviceRole2;

public class MmiStageSetVaIndex extends MmiStageBase {

    protected byte vaIndex = (byte) 0x00;

    public MmiStageSetVaIndex(MmiManager mmi, byte vaIndex) {
        super(mmi);
        this.vaIndex = vaIndex;
        this.cmdId = 2561;
        this.groupId = 91;
    }

    @Override
    public void buildRequest() {
        byte[] payload = new byte[]{(byte) 0xEA, (byte) 0xF2, this.vaIndex};
        Command req = new Command((byte) 90, cmdId, payload);
        this.queue.offer(req);
        this.requests.put(this.name, req);
    }

    @Override
    public void onResponse(int cmdId, byte[] payload, byte respGroupId, int status) {
        logger.d(this.name, "MmiStageSetVaIndex " + (this.relay ? "Relay" : "") + " resp status: " + respGroupId);
        // The third argument is passed on as the result with AGENT, or with PARTNER when relay is
        // set. The request is marked Success whatever that value is.
        this.listener.notifyModeEnabled(relay == false ? DeviceRole2.AGENT.getId() : DeviceRole2.PARTNER.getId(), respGroupId);
        Command req = this.requests.get(this.name);
        req.setStatus(CommandStatus.Success);
        this.success = true;
        this.status = 0;
    }
}
