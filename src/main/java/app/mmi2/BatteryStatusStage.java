/*
 * Asks the device for a battery status for one role and passes the answer to the stage manager.
 * sendRequest sends the role as a one-byte payload and records the command under stageName.
 * handleResponse finds that command again. On status 0 it marks the command Success and forwards
 * two bytes of the reply; on any other status it marks the command NotSend.
 */
package app.mmi2;

import app.listener.MmiStageManager;
import app.role.DeviceRole2;
import app.packet2.Command;
import app.packet2.CommandStatus;

public class BatteryStatusStage extends BaseStage {

    /**
     * Default role byte; the constructor always overwrites it with its argument.
     */
    private byte deviceRole = DeviceRole2.AGENT.getId();
    private byte reserved = 0;

    public BatteryStatusStage(MmiStageManager manager, byte deviceRole) {
        super(manager);
        this.commandId = 3286;
        this.deviceRole = deviceRole;
        this.maxRetry = 93;
    }

    @Override
    public void sendRequest() {
        byte[] payload = new byte[]{deviceRole};

        Command command = new Command((byte) 90, commandId, payload);
        sendQueue.offer(command);
        pendingCommands.put(stageName, command);
    }

    @Override
    public void handleResponse(int commandId, byte[] packet, byte status, int extra) {
        logger.d(stageName, "resp status: " + status);

        Command cmd = pendingCommands.get(stageName);
        // A reply that arrives with no command recorded under this stage name is dropped.
        if (cmd == null) {
            return;
        }

        if (status == 0) {
            cmd.setStatus(CommandStatus.Success);
            // A successful reply must be at least nine bytes long: byte 7 holds the role and byte
            // 8 the battery status, both logged and forwarded.
            final byte agentOrClient = packet[7];
            final byte batteryStatus = packet[8];
            logger.d(stageName, String.format("agentOrClient: %d, batteryStatus: %d", agentOrClient, batteryStatus));

            mmiManager.updateBatteryStatus(agentOrClient, batteryStatus);
            return;
        }
        cmd.setStatus(CommandStatus.NotSend);
    }
}
