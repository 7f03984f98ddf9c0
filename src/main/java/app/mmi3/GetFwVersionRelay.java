/*
 * Turns the firmware version read into its relayed form: the constructor points the core at the
 * outer relay reply and at the inner reply, and each command is wrapped for the partner before it
 * is queued.
 */
package app.mmi3;

import app.packet2.Command;
import app.listener2.MmiManager;
import app.role.DeviceRole2;

/**
 * As GetFwInfoRelay: the version read is wrapped in relay command 3329 and stored under the same
 * stage name, so the partner answers it.
 */
public class GetFwVersionRelay extends GetFwVersion {

    public GetFwVersionRelay(MmiManager mmi, DeviceRole2 target) {
        super(mmi, target);
        // 3329 and 93 are 0x0D01 and 0x5D, the outer reply id and type that AbstractPeqStage also
        // uses for relays.
        this.cmdId = 3329;
        this.groupId = 93;
        this.relayCmdId = 7175;
        this.relayGroupId = 93;
        this.relay = true;
    }

    @Override
    protected void sendPacket(Command packet) {
        Command req = toRelayCommand(packet);
        this.queue.offer(req);
        this.requests.put(this.name, req);
    }
}
