/*
 * Reads the key map through the relay path. It builds the same 0xF2E7 request with a timeout value
 * of 100 as GetKeyMap and wraps it with toRelay.
 */
package app.mmi2;

import app.fota.util.HexUtil;
import app.listener.MmiStageManager;
import app.packet2.Command;

public class RelayGetKeyMap extends GetKeyMap {


    public RelayGetKeyMap(MmiStageManager stageManager) {
        super(stageManager);

        this.cmdType = 0x0d01;
        this.packetFlag = 0x5D;
        this.relayCmdType = 0x0a00;
        this.relayPacketFlag = 0x5B;

        // relay also makes the parent's resolveKeyCode invert swapSides and makes its results
        // report under PARTNER.
        this.relay = true;
    }

    @Override
    public void queueCommand() {

        byte[] cmdId = HexUtil.shortToBytesLE((short) 0xF2E7);
        byte[] timeout = HexUtil.shortToBytesLE((short) 100);

        byte[] data = new byte[4];
        data[0] = cmdId[0];
        data[1] = cmdId[1];
        data[2] = timeout[0];
        data[3] = timeout[1];

        Command cmd = new Command((byte) 0x5A, 0x0a00, data);
        cmd = toRelay(cmd);
        commandQueue.offer(cmd);
        shakePackets.put(tag, cmd);
    }
}
