/*
 * Sends the same firmware-info request to the target through the relay path. Only sendPacket
 * changes: it wraps the 7177 command with toRelayCommand before queuing and recording it. Response
 * parsing is inherited.
 */
package app.mmi3;

import app.packet2.Command;
import app.listener2.MmiManager;
import app.role.DeviceRole2;

public class GetFwInfoRelay extends GetFwInfo {

    public GetFwInfoRelay(MmiManager mmi, DeviceRole2 target) {
        super(mmi, target);
        this.cmdId = 3329;
        this.groupId = 93;
        this.relayCmdId = 7177;
        this.relayGroupId = 93;
        this.relay = true;
        this.target = target;
        this.fwQuery = new byte[]{(byte) 0xFF};
    }

    @Override
    protected void sendPacket(Command packet) {
        Command req = toRelayCommand(packet);
        this.queue.offer(req);
        this.requests.put(this.name, req);
    }
}
