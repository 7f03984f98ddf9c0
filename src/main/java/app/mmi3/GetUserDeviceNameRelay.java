/*
 * Asks for the partner's user-set name. The same four-byte 2560 query is wrapped by toRelayCommand
 * and sent as 3329 in group 93. With relay true, the inherited onResponse reports the name under
 * PARTNER.
 */
package app.mmi3;

import app.packet2.Command;
import app.fota.util.HexUtil;
import app.listener2.MmiManager;

public class GetUserDeviceNameRelay extends GetUserDeviceName {

    public GetUserDeviceNameRelay(MmiManager mmi) {
        super(mmi);
        this.cmdId = 3329;
        this.groupId = 93;
        this.relayCmdId = 2560;
        this.relayGroupId = 91;
        this.relay = true;
    }

    @Override
    public void buildRequest() {
        byte[] id = HexUtil.shortToBytesLE(nameQuery);
        byte[] len = HexUtil.shortToBytesLE((short) 100);
        byte[] payload = new byte[]{id[0], id[1], len[0], len[1]};
        Command req = toRelayCommand(new Command((byte) 90, 2560, payload));
        this.queue.offer(req);
        this.requests.put(this.name, req);
    }

}
