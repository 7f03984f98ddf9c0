/*
 * Runs GetVaIndexStage's read and parsing for the partner, sending it under 0x0d01 with 0x0a00
 * inside.
 */
package app.mmi2;

import app.listener.MmiStageManager;
import app.packet2.Command;

/**
 * The voice assistant index read of the partner, relayed under 0x0d01.
 */
public class GetVaIndexRelayStage extends GetVaIndexStage {

    public GetVaIndexRelayStage(MmiStageManager manager) {
        super(manager);
        cmdType = 0x0d01;
        packetFlag = 0x5D;
        relayCmdType = 0x0a00;
        relayPacketFlag = 0x5B;
        relay = true;
    }

    @Override
    protected void sendPacket(Command cmd) {
        // The wrapped command is what gets queued and stored under the tag, so the reply updates
        // the relayed command.
        cmd = toRelay(cmd);
        commandQueue.offer(cmd);
        shakePackets.put(tag, cmd);
    }
}
