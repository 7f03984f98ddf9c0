/*
 * Sends command 3603 with a two-byte payload: mode byte 0, then 1 or 0 for enable. It raises the
 * manager timeout to 10 seconds while waiting. A reply on channel 93 with byte 7 zero is forwarded
 * as a device event carrying 1 and bytes 19–20; it completes the stage and restores the default
 * timeout. Any other reply marks the command NotSend with result -1.
 */
package app.mmi3;

import app.packet2.Command;
import app.packet2.CommandStatus;
import app.listener2.MmiManager;

public class MmiStageSetFlag extends MmiStageBase {

    /**
     * Set to 0 by this class's constructor; it is protected so subclasses can set their own mode.
     */
    protected byte modeFlag;
    protected byte enableFlag;
    private int requestTimeoutMs = 10000;
    /**
     * Reused buffer, refilled from the two flags on each send.
     */
    byte[] payload = new byte[2];

    public MmiStageSetFlag(MmiManager manager, boolean enableFlag) {
        super(manager);
        this.commandId = 3603;
        this.responseType = 93;
        this.modeFlag = 0;
        this.enableFlag = enableFlag ? (byte) 1 : (byte) 0;
    }

    @Override
    public void sendRequest() {
        payload[0] = this.modeFlag;
        payload[1] = this.enableFlag;
        Command cmd = new Command((byte) 90, this.commandId, payload);
        // Set before queueing so the longer timeout already covers this request.
        this.manager.setTimeoutMs(requestTimeoutMs);
        this.queue.offer(cmd);
        this.commands.put(this.stageName, cmd);

    }

    @Override
    public void onResponse(int eventId, byte[] packet, byte status, int channel) {
        logger.d(this.stageName, "resp status: " + status);
        Command cmd = this.commands.get(this.stageName);
        byte[] buf;
        if (eventId == 3603 && channel == 93 && packet[7] == 0) {
            buf = new byte[]{
                    0x01,
                    packet[19],
                    packet[20],
            };
            this.listener.notifyDeviceEvent(packet[7], (byte) 0, buf, null);
            cmd.setStatus(CommandStatus.Success);
            this.done = true;
            this.result = 0;
            // Only the success path restores the default timeout.
            this.manager.setTimeoutMs(MmiManager.DEFAULT_TIMEOUT_MS);
        } else {
            this.done = false;
            this.result = -1;
            cmd.setStatus(CommandStatus.NotSend);
        }
    }
}
