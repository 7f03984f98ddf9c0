/*
 * Runs the RoleSwitch stage of a FotaSession: sendRequest queues one command with no payload, and
 * onResponse records a nonzero status as a failure with RHO_FAIL. isRespStatusSuccess never
 * reports success.
 */
package app.fota.steps;

import fota.listener.FotaSession;
import app.fota.FotaStatus2;
import app.fota3.AgentCommand;
import app.packet2.Command;
import app.packet2.CommandStatus;
import app.task.BaseTask;

public class RoleSwitchStep extends BaseTask {
    public RoleSwitchStep(FotaSession fotaSession) {
        super(fotaSession);
        taskName = "29_RoleSwitch";
        commandId = 3287;
        subCommand = 0x5d;
        stage = AgentCommand.RoleSwitch;
        // 15 * 1000 ms is 15 seconds, which is also the bound on the disconnect wait below.
        timeoutMs = 15 * 1000;
    }

    @Override
    public void sendRequest() {
        Command command = new Command((byte) 90, commandId, null);
        commandQueue.offer(command);
        // Registered under taskName so that onResponse can fetch this same Command and update its
        // status.
        commandMap.put(taskName, command);
    }

    @Override
    public boolean isRespStatusSuccess() {
        // Returns false in every case; when waitForDisconnect is set, it first blocks up to
        // timeoutMs for the disconnect, then sets RHO_FAIL.
        if (waitForDisconnect) {
            logger.d(taskName, "wait for Disconnected event with timeout 15 sec");
            controller.awaitDisconnected(timeoutMs);
            errorCode = FotaStatus2.RHO_FAIL;
        }
        return false;
    }

    @Override
    public void onResponse(int msgId, byte[] payload, byte status, int checkStatus) {
        logger.d(taskName, "resp status: " + status);
        if (status != 0x00) {
            failed = true;
            errorCode = FotaStatus2.RHO_FAIL;
        }
        Command command = commandMap.get(taskName);
        // The command ends as Success whatever the status byte was; only failed and errorCode
        // carry a failure.
        if (command.getStatus() == CommandStatus.Success) {
            return;
        }
        command.setStatus(CommandStatus.Success);
    }
}
