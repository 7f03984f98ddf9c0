/*
 * Sends the device-info request through the relay path. The 0x0a00 request, carrying the inherited
 * 0xF500 identifier and a timeout value of 1000, is wrapped by toRelay, and the inherited
 * handleResponse reports the result under PARTNER.
 */
package app.mmi2;

import app.fota.util.HexUtil;
import app.listener.MmiStageManager;
import app.role.DeviceRole2;
import app.packet2.Command;

public class RelayGetDeviceInfo extends GetDeviceInfo {

    public RelayGetDeviceInfo(MmiStageManager stageManager) {
        super(stageManager);

        cmdType = 0x0d01;
        packetFlag = 0x5D;
        // The outer type becomes 0x0d01 with flag 0x5D, while the relay fields keep the 0x0a00 and
        // 0x5B pair that the direct stages use.
        relayCmdType = 0x0a00;
        relayPacketFlag = 0x5b;
        relay = true;
        role = DeviceRole2.PARTNER;
    }

    @Override
    public void queueCommand() {
        final byte[] cmdIdLE = HexUtil.shortToBytesLE((short)commandId);
        final byte[] timeoutLE = HexUtil.shortToBytesLE((short)1000);
        byte[] data = new byte[]{cmdIdLE[0], cmdIdLE[1], timeoutLE[0], timeoutLE[1]};
        Command cmd = new Command((byte) 0x5A, 0x0a00, data);

        cmd = toRelay(cmd);
        commandQueue.offer(cmd);
        shakePackets.put(tag, cmd);
    }
}
