/*
 * Asks for the partner's battery by wrapping the same 3286 request in relay command 3329; the
 * inherited onResponse then reports the value under the PARTNER role.
 */
package app.mmi3;

import app.packet2.Command;
import app.listener2.MmiManager;
import app.role.DeviceRole2;

public class GetBatteryRelay extends GetBattery {

    public GetBatteryRelay(MmiManager mmi) {
        super(mmi);
        this.name = "GetBatteryRelay";
        this.role = DeviceRole2.PARTNER.getId();
        this.cmdId = 3329;
        this.groupId = 93;
        this.relayCmdId = 3286;
        this.relayGroupId = 93;
        this.relay = true;
    }

    @Override
    public void buildRequest() {
        byte[] payload = new byte[]{0};

        // The inner command carries relayCmdId; the result of toRelayCommand, not the inner
        // command, is what gets queued and recorded.
        Command req = super.toRelayCommand(new Command((byte) 90, relayCmdId, payload));
        this.queue.offer(req);
        this.requests.put(this.name, req);
    }

}
