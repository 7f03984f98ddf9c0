/*
 * Queries the device with command 0x0cd4 and a null payload. It reads byte 7 of a successful
 * response into agentChannel and reports that value to the host.
 */
package app.mmi2;

import app.listener.MmiStageManager;
import app.packet2.Command;
import app.packet2.CommandStatus;

/**
 * Checks whether this device is on the agent channel.
 */
public class StageQueryVersion extends BaseStage {

    public StageQueryVersion(MmiStageManager manager) {
        super(manager);
        this.commandId = 0x0cd4;
        this.expectedRespCode = 0x5b;
    }

    @Override
    public void send() {
        Command command = new Command((byte)0x5a, commandId, null);
        this.sendQueue.offer(command);
        // The pending command is keyed by a fixed string rather than name, so onResponse must look
        // it up under the same string.
        pendingCommands.put("MmiStageCheckAgentChannel", command);
    }

    @Override
    public void onResponse(int respStatus, byte[] data, byte fragmentType, int respCode) {
        // Responses with any other response code return early and leave the command pending.
        if (respCode != 0x5b) return;

        FotaLog.d("MmiStageCheckAgentChannel", "resp status: " + fragmentType);
        Command command = pendingCommands.get("MmiStageCheckAgentChannel");
        if (fragmentType == 0) {
            command.setStatus(CommandStatus.Success);
            // Only 0x01 counts as true; any other byte gives false.
            agentChannel = data[7] == 0x01;
            this.host.notifyRhoResult(agentChannel);
            return;
        }

        command.setStatus(CommandStatus.NotSend);
    }
}
