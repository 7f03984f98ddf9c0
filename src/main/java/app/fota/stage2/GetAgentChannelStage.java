/*
 * Sends 0x0CD4 with no payload. On a status-0 reply it records in the helper whether the agent is
 * the right earbud, after the base onResponse has been called.
 */
package app.fota.stage2;

import app.fota3.AgentCommand;
import app.packet2.Command;
import app.task.BaseTask;
import fota.listener.FotaSession;

/**
 * Asks which channel the agent is on (0x0CD4); byte 7 of the reply is 1 when the agent is the
 * right earbud.
 */
public class GetAgentChannelStage extends BaseTask {

    public GetAgentChannelStage(FotaSession session) {
        super(session);
        this.name = "00_GetAgentChannel";
        this.commandId = 0x0CD4;
        this.stage = AgentCommand.CheckAgentChannel;
    }

    @Override
    public void sendRequest() {
        Command cmd = new Command((byte) 0x5A, this.commandId);
        outbox.offer(cmd);
        commands.put(name, cmd);
    }

    @Override
    public void onResponse(int commandId, byte[] payload, byte status, int len) {
        super.onResponse(commandId, payload, status, len);
        if (status == 0x00) {
            // A failed reply leaves the helper's value unchanged.
            helper.setAgentRight(payload[7] == 0x01);
        }
    }
}
