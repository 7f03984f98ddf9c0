/*
 * Turns leakage detection on or off and waits for its measurement, which comes back in the
 * command's 0x5D reply. The response timeout is raised while it runs and put back to the manager's
 * default when any reply arrives. On success the two earbuds' values go to the listeners as a
 * custom packet.
 */
package app.mmi2;

import app.listener.MmiStageManager;
import app.packet2.Command;
import app.packet2.CommandStatus;

/**
 * Starts (or stops) the leakage detection that measures how well each earbud seals; the result
 * comes as a 0x5D reply, with the two earbuds' values at bytes 19 and 20.
 */
public class LeakageDetectionStage extends BaseStage {
    private final byte enable;

    public LeakageDetectionStage(MmiStageManager manager, boolean enable) {
        super(manager);
        tag = "MmiStageLeakageDetection";
        cmdType = 0x0e13;
        packetFlag = 0x5D;
        this.enable = (byte) (enable ? 1 : 0);
    }

    @Override
    public void queueCommand() {
        // Payload: a zero byte, then 1 to enable or 0 to disable.
        Command cmd = new Command((byte) 0x5A, cmdType, new byte[]{0x00, enable});
        // The measurement takes longer than one ordinary reply.
        connectionHelper.setResponseTimeout(10000);
        commandQueue.offer(cmd);
        shakePackets.put(tag, cmd);
    }

    @Override
    public void handleResponse(int packetTag, byte[] payload, byte status, int cmdType) {
        logger.d(tag, "MmiStageLeakageDetection resp status: " + status);
        Command cmd = shakePackets.get(tag);
        // Restored before the reply is checked, so the default timeout comes back on failure too.
        connectionHelper.setResponseTimeout(MmiStageManager.RESPONSE_TIMEOUT_MS);
        // The reply must have status byte 7 equal to 0 and at least 21 bytes, so that bytes 19 and
        // 20 exist.
        if (packetTag == 0x0e13 && payload.length >= 21 && payload[7] == 0) {
            // Listeners get {0x01, value at 19, value at 20}.
            listenerManager.notifyCustomPacket(payload[7], (byte) 0, new byte[]{0x01, payload[19], payload[20]}, null);
            cmd.setStatus(CommandStatus.Success);
            this.status = 0;
        } else {
            // Any other reply fails the stage with status -1.
            cmd.setStatus(CommandStatus.NotSend);
            this.status = -1;
        }
    }
}
