/*
 * Sends an InitPacket and scans the reply for the partner's header. It sets succeeded and failed
 * itself rather than calling the base onResponse.
 */
package app.fota.stage2;

import app.fota3.AgentCommand;
import app.link.CommandHeader;
import app.link.InitPacket;
import app.task.BaseTask;
import fota.listener.FotaSession;

/**
 * Finds the partner (0x0D00): the reply lists the earbuds in reach as 2-byte headers from byte 6,
 * the partner's with first byte 5. Its header is the one relayed tasks wrap their commands with;
 * without a partner the task fails.
 */
public class GetAvaDstStage extends BaseTask {

    public GetAvaDstStage(FotaSession session) {
        super(session);
        this.name = "00_GetAvaDst";
        this.commandId = 0x0D00;
        this.stage = AgentCommand.GetAvaDst;
    }

    @Override
    public void sendRequest() {
        InitPacket cmd = new InitPacket();
        outbox.offer(cmd);
        commands.put(name, cmd);
    }

    @Override
    public void onResponse(int commandId, byte[] payload, byte status, int len) {
        // Cleared first so that a header from an earlier reply never survives a reply that names
        // no partner.
        partnerHeader = null;
        // The bound payload.length - 1 keeps payload[i + 1] in range, and the scan stops at the
        // first match. Example: bytes 04 01 05 02 from byte 6 give the header 05 02.
        for (int i = 6; i < payload.length - 1 && partnerHeader == null; i += 2) {
            if (payload[i] == 0x05) {
                partnerHeader = new CommandHeader();
                partnerHeader.first = payload[i];
                partnerHeader.second = payload[i + 1];
            }
        }
        succeeded = partnerHeader != null;
        failed = !succeeded;
    }
}
