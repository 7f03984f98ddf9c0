/*
 * Sends integrity-check command 0x1C01 with one payload byte from helper.getIntegrityCode() and
 * stores it under the task name. onResponse marks that stored command Success on status 0x00 and
 * NotSend otherwise; on success it only logs the byte at payload index 7.
 */
package app.fota.stage2;

import app.packet2.Command;
import app.packet2.CommandStatus;
import app.fota3.AgentCommand;
import app.task.BaseTask;
import fota.listener.FotaSession;

public class CheckIntegrityStage extends BaseTask {

    public CheckIntegrityStage(FotaSession session) {
        super(session);
        this.name = "00_CheckIntegrity";
        this.commandId = 0x1C01;
        this.moduleId = 0x5B;

        this.stage = AgentCommand.CheckIntegrity;
    }

    @Override
    public void sendRequest() {
        Command cmd = new Command((byte)0x5A, this.commandId, new byte[]{
                helper.getIntegrityCode()
        });
        outbox.offer(cmd);
        commands.put(name, cmd);
    }

    @Override
    public void onResponse(int commandId, byte[] payload, byte status, int len) {
        logger.d(name, "resp status: " + status);
        Command c = commands.get(name);
        if (status == 0x00) {
            c.setStatus(CommandStatus.Success);

            // This read assumes a successful reply carries at least eight payload bytes; the value
            // is logged as the storage type and not kept.
            byte type = payload[7];
            logger.d(name, "storageType:" + type);
        } else {
            c.setStatus(CommandStatus.NotSend);

        }

    }


}
