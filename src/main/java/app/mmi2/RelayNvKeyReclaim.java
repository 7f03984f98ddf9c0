/*
 * Sends the NV key reclaim through the relay path by overriding sendPacket to wrap the command
 * with toRelay.
 */
package app.mmi2;

import app.listener.MmiStageManager;
import app.packet2.Command;

public class RelayNvKeyReclaim extends NvKeyReclaim {

    public RelayNvKeyReclaim(MmiStageManager stageManager, short key) {
        super(stageManager, key);

        // Must run after super, because the parent's setNvKey sets 0x0a03 and 0x5B, and this call
        // replaces them with 0x0d01 and 0x5D.
        setRelayParams();
    }

    @Override
    protected void sendPacket(Command cmd) {
        cmd = toRelay(cmd);
        commandQueue.offer(cmd);
        shakePackets.put(tag, cmd);
    }

    void setRelayParams() {
        this.cmdType = 0x0d01;
        this.packetFlag = 0x5D;

        this.relayCmdType = 0x0a03;
        this.relayPacketFlag = 0x5B;

        this.relay = true;
    }
}
