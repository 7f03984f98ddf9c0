/*
 * Sends a cancel request for a firmware update and handles its reply. sendRequest queues a
 * three-byte payload (0x07, a type byte, the client id) on outbox and stores the command under the
 * task name, where onResponse looks it up again. A zero status marks it Success, clears the global
 * busy flag and ends the session stage as user-canceled; any other status marks it NotSend.
 */
package app.fota.stage2;

import app.packet2.Command;
import app.packet2.CommandStatus;
import app.fota.FotaStatus2;
import app.fota3.AgentCommand;
import app.task.BaseTask;
import fota.listener.FotaSession;

//終止流程
public class CancelFotaStage extends BaseTask {
    private   boolean userInitiated = false;
    private   byte clientId        ;


    public CancelFotaStage(   FotaSession session, boolean userInitiated, byte receiverId) {
        super(session);
        this.name = "00_Cancel";
        this.commandId = 0x1C03;

        this.moduleId = 0x5B;
        this.userInitiated = userInitiated;
        this.clientId = receiverId;
        this.stage = AgentCommand.Cancel;
        this.timeoutMs = 3000;
    }

    @Override
    public void sendRequest() {
        int type = 0x01;
        // The type byte is 0x01 by default and becomes 0x03 when the cancel is user-initiated.
        if (userInitiated) {
            type = 0x03;
        }


        Command cmd = new Command((byte)0x5A, 0x1C03, new byte[]{
               0x07, (byte)type, clientId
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

            // Busy is cleared only on success; a failed cancel leaves the flag as it was.
            Command.setBusy(false);
            session.finishStage(AgentCommand.None, FotaStatus2.USER_CANCELED);



        } else {
            c.setStatus(CommandStatus.NotSend);

        }

    }


}
