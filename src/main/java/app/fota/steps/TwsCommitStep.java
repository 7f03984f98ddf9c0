/*
 * Runs the TwsCommit stage of a FotaSession: sendRequest queues one command with no payload. On a
 * zero response status, onResponse marks that command Success and emits FotaComplete; otherwise it
 * sets it back to NotSend with COMMIT_FAIL.
 */
package app.fota.steps;

import fota.listener.FotaSession;
import app.fota.FotaStatus2;
import app.fota3.AgentCommand;
import fota.model.FotaEvent2;
import app.packet2.Command;
import app.packet2.CommandStatus;
import app.task.BaseTask;

public class TwsCommitStep extends BaseTask {

    public TwsCommitStep(FotaSession fotaSession) {
        super(fotaSession);
        taskName = "29_TwsCommit";
        commandId = 7185;
        subCommand = 0x5b;
        stage = AgentCommand.TwsCommit;
        // 15 * 1000 ms is 15 seconds, which also bounds the disconnect wait below.
        timeoutMs = 15 * 1000;
    }

    @Override
    public void sendRequest() {
        Command command = new Command((byte) 90, commandId, null);
        commandQueue.offer(command);
        // Keyed by taskName so that onResponse can look up this Command and set its status.
        commandMap.put(taskName, command);
    }

    @Override
    public boolean isRespStatusSuccess() {
        // Returns false in every case; when waitForDisconnect is set, it first waits up to
        // timeoutMs for a disconnect, then sets COMMIT_FAIL.
        if (waitForDisconnect) {
            logger.d(taskName, "wait for Disconnected event with timeout 15 sec");
            controller.awaitDisconnected(timeoutMs);
            errorCode = FotaStatus2.COMMIT_FAIL;
        }
        return false;
    }

    @Override
    public void onResponse(int msgId, byte[] payload, byte status, int checkStatus) {
        logger.d(taskName, "resp status: " + status);
        Command command = commandMap.get(taskName);
        if (status == 0x00) {
            command.setStatus(CommandStatus.Success);
            callback.onEvent(FotaEvent2.FotaComplete);
        } else {
            // Unlike RoleSwitchStep, no failed flag is set here; NotSend and errorCode are the
            // only record of the failed commit.
            command.setStatus(CommandStatus.NotSend);
            errorCode = FotaStatus2.COMMIT_FAIL;
        }
    }
}
