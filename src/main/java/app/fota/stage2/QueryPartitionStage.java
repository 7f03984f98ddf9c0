/*
 * Queues one command, wrapped for the partner when asked. On a status-0 reply it stores the first
 * parsed partition in the helper for that side, where the erase and write stages read it.
 */
package app.fota.stage2;

import app.fota3.AgentCommand;
import app.link.DataPacket;
import app.packet2.Command;
import app.task.BaseTask;
import fota.listener.FotaSession;
import model.PartitionInfo;

/**
 * Reads the FOTA partition (0x1C00 [count 1, id FF, type 0]) of the agent, or of the partner
 * through the relay; the reply holds per partition its id, type, slot, address and size.
 */
public class QueryPartitionStage extends BaseTask {
    private final boolean partner;

    public QueryPartitionStage(FotaSession session, boolean partner) {
        super(session);
        this.name = "00_QueryPartition";
        this.commandId = 0x1C00;
        this.moduleId = 0x5D;
        this.stage = partner ? AgentCommand.TwsQueryPartition : AgentCommand.InquiryFota;
        this.partner = partner;
    }

    @Override
    public void sendRequest() {
        // 0xFF is cast because Java bytes are signed.
        Command cmd = new Command((byte) 0x5A, this.commandId, new byte[]{0x01, (byte) 0xFF, 0x00});
        cmd = partner ? new DataPacket(partnerHeader, cmd) : cmd;
        outbox.offer(cmd);
        commands.put(name, cmd);
    }

    @Override
    public void onResponse(int commandId, byte[] payload, byte status, int len) {
        super.onResponse(commandId, payload, status, len);
        if (status == 0x00) {
            // Only index 0 is kept, even when the reply lists several partitions.
            helper.setPartition(partner, PartitionInfo.parse(payload)[0]);
        }
    }
}
