/*
 * Writes a full NV key through the relay path. Only sendPacket changes, and it wraps the
 * WriteFullKeyCommand with toRelay.
 */
package app.mmi2;

import app.listener.MmiStageManager;
import app.packet2.Command;

public class RelayNvKeyWriteFullKey extends NvKeyWriteFullKey {

    public RelayNvKeyWriteFullKey(MmiStageManager stageManager, int key, byte[] keyData, int extraParam) {
        // Calls the three-argument parent constructor and then sets the relay fields and
        // extraParam itself.
        super(stageManager, key, keyData);

        // Runs after the parent's setKey, so 0x0d01 and 0x5D replace 0x0a01 and 0x5B.
        setRelayParams();

        this.extraParam = extraParam;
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

        this.relayCmdType = 0x0a01;
        this.relayPacketFlag = 0x5B;

        this.relay = true;
    }
}
