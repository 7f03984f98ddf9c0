/*
 * Reads the user device name through the relay path by wrapping the inherited 0xF203 request, with
 * a timeout value of 100, in toRelay.
 */
package app.mmi2;

import app.fota.util.HexUtil;
import app.listener.MmiStageManager;
import app.packet2.Command;

public class RelayGetUserDeviceName extends GetUserDeviceName {
    public RelayGetUserDeviceName(MmiStageManager stageManager) {
        super(stageManager);
        // These assignments replace the type and flag set by the parent constructor, which runs
        // first. relay makes the inherited handleResponse report under PARTNER.
        cmdType = 0x0d01;
        packetFlag = 0x5D;
        relayCmdType = 0x0a00;
        relayPacketFlag = 0x5b;
        relay = true;
    }

    @Override
    public void queueCommand() {
        final byte[] cmdIdLE = HexUtil.shortToBytesLE(commandId);
        final byte[] timeoutLE = HexUtil.shortToBytesLE((short) 100);
        byte[] data = new byte[]{cmdIdLE[0], cmdIdLE[1], timeoutLE[0], timeoutLE[1]};
        Command cmd = new Command((byte) 0x5A, 0x0a00, data);

        cmd = toRelay(cmd);
        commandQueue.offer(cmd);
        shakePackets.put(tag, cmd);
    }
}
