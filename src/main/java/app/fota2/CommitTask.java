/*
 * Runs the commit step of a firmware update and reports when it is done. send queues one command
 * with a single zero parameter and records it in pending under the task name. onResponse looks
 * that command up again. On status 0 it marks the command Success and raises FotaComplete, and on
 * any other status it marks it NotSend.
 */
package app.fota2;

import app.packet2.Command;
import app.packet2.CommandStatus;
import fota.listener.FotaSession;
import app.fota3.AgentCommand;
import app.task.BaseTask;
import fota.model.FotaEvent2;

/**
 * 提交 (Commit)
 */
public class CommitTask extends BaseTask {

    public CommitTask(FotaSession slave) {
        super(slave);
        this.taskName = "19_Commit";
        this.commandId = 7170;
        this.priority = 91;
        stage = AgentCommand.Commit;
    }

    @Override
    public void send() {
        byte[] params = new byte[1];
        params[0] = 0;
        Command cmd = new Command((byte) 90, commandId, params);
        cmdQueue.offer(cmd);
        pending.put(taskName, cmd);
    }

    @Override
    public void onResponse(int command, byte[] response, byte status, int offset) {
        logger.d(taskName, "resp status: " + (int) status);
        // send must have run first, so that the pending entry for this task name exists.
        Command cmd = pending.get(taskName);
        if (status == 0) {
            cmd.setStatus(CommandStatus.Success);
            session.onEvent(FotaEvent2.FotaComplete);
        } else {
            cmd.setStatus(CommandStatus.NotSend);
        }
    }
}
