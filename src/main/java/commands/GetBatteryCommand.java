/*
 * Sends a battery request to the agent and reads the battery level from byte 8 of the reply. It
 * records the level for the agent id and compares it with the threshold held in the mode field of
 * the scheduler's dual configuration. A level below the threshold fails the stage with BATTERY_LOW
 * and clears waiting-commit. Otherwise waiting-commit is set. The status byte, possibly replaced,
 * is then resolved through updateCommandState.
 */
package commands;

import app.fota3.AgentCommand;
import app.fota3.FotaStatus2;
import app.fota4.FotaStage;
import app.role.DeviceRole2;
import app.packet2.Command;
import app.packet2.CommandStatus;
import fota.FotaManager;
import model.BatteryRequestData;

public class GetBatteryCommand extends FotaStage {
    protected byte agentId;

    public GetBatteryCommand(FotaManager scheduler) {
        super(scheduler);
        this.tag = "00_GetBattery";
        this.agentId = DeviceRole2.AGENT.getId();
        this.expectedCmdId = 3286;
        this.respType = 93;
        this.responseType = AgentCommand.GetBatery;
    }

    @Override
    public void initCommands() {
        byte[] payload = new byte[]{0};
        BatteryRequestData cmd = new BatteryRequestData(payload);
        this.enqueue(cmd);
    }

    @Override
    public CommandStatus resolveRespStatus(int seqNum, byte[] response, byte status, int commandId) {
        this.logger.d(this.tag, "resp status: " + status);
        // Byte 8 holds the battery level; a response of 8 bytes or fewer is resolved by its status alone.
        if (response.length <= 8) {
            this.logger.d(this.tag, "battery response too short: " + response.length);
            // A short reply leaves both the stored battery level and the waiting-commit flag
            // untouched.
            return this.updateCommandState(status);
        }
        byte batteryLevel = response[8];
        this.logger.d(this.tag, String.format("target battery threshold: %d", this.scheduler.getDualConfig().mode));
        this.logger.d(this.tag, String.format("agentOrClient: %d, battery level: %d", this.agentId, batteryLevel));

        // Masking with 255 reads the signed byte as 0 to 255, so a raw byte of -56 is stored and
        // compared as 200.
        this.deviceLink.setBatteryLevel(this.agentId, batteryLevel & 255);
        if ((batteryLevel & 255) < this.scheduler.getDualConfig().mode) {
            this.logger.d(this.tag, "battery level is lower than threshold");
            FotaStatus2 fotaStatus = FotaStatus2.BATTERY_LOW;
            // The device's status byte is replaced by the ordinal of BATTERY_LOW, so
            // updateCommandState sees the local failure rather than what the device reported.
            status = (byte) fotaStatus.ordinal();
            this.scheduler.setWaitingCommit(false);
            this.errorOccurred = true;
            this.responseCode = fotaStatus;
        } else {
            this.scheduler.setWaitingCommit(true);
        }

        return this.updateCommandState(status);
    }

    /* Queues the command and registers it under this stage's tag. */
    protected void enqueue(Command input) {
        cmdQueue.offer(input);
        cmdMap.put(this.tag, input);
    }
}
