/*
 * Queries the battery of one device role and passes the role and the battery byte to the listener.
 * buildRequest queues a one-byte request (cmd 3286) and records it under this.name, and onResponse
 * looks it up by that same name. The role field is AGENT here; subclasses replace it.
 */
package app.mmi3;

import app.packet2.Command;
import app.packet2.CommandStatus;
import app.listener2.MmiManager;
import app.role.DeviceRole2;

public class GetBattery extends MmiStageBase {
    protected byte role;
    private byte reserved = 0x00;

    public GetBattery(MmiManager mmi) {
        super(mmi);
        this.name = "GetBattery";
        this.cmdId = 3286;
        this.role = DeviceRole2.AGENT.getId();
        this.groupId = 93;
    }

    @Override
    public void buildRequest() {
        byte[] payload = new byte[]{reserved};
        Command req = new Command((byte) 90, cmdId, payload);
        this.queue.offer(req);
        this.requests.put(this.name, req);
    }

    @Override
    public void onResponse(int cmdId, byte[] payload, byte status, int respGroupId) {
        logger.d(this.name, "resp status: " + status);
        Command req = this.requests.get(this.name);
        if (req == null) {
            return;
        }

        if (status != 0) {//resp data is invalid, stop
            req.setStatus(CommandStatus.NotSend);
            return;
        }

        // The battery value is the byte at offset 8 of the reply.
        byte battery = payload[8];
        logger.d(this.name,
                String.format("agentOrClient: %d, batteryStatus: %d", this.role, battery));

        this.success = true;
        this.status = 0;
        req.setStatus(CommandStatus.Success);

        listener.notifyPairStatus(this.role, battery);
    }

}
