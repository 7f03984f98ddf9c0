/*
 * Sends the same three-byte 2561 payload to the partner by wrapping it with toRelayCommand as
 * command 3329 in group 93. Because relay is true, the inherited onResponse reports under PARTNER.
 */
package app.mmi3;

import app.packet2.Command;
import app.listener2.MmiManager;

public class MmiStageSetVaIndexRelay extends MmiStageSetVaIndex {

    public MmiStageSetVaIndexRelay(MmiManager mmi, byte vaIndex) {
        super(mmi, vaIndex);
        this.cmdId = 3329;
        this.groupId = 93;
        this.vaIndex = vaIndex;
        this.relayCmdId = 2561;
        this.relayGroupId = 91;
        this.relay = true;
    }

    @Override
    public void buildRequest() {
        byte[] payload = new byte[]{(byte) 0xEA, (byte) 0xF2, this.vaIndex};
        Command req = super.toRelayCommand(new Command((byte) 90, relayCmdId, payload));
        this.queue.offer(req);
        this.requests.put(this.name, req);
    }
}
