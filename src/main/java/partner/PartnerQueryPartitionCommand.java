/*
 * Relays the base partition query for the given entries to the partner; the constructor keeps the
 * base command id and reply type for the relay, and each queued command is wrapped first.
 */
package partner;

import app.packet2.Command;

import commands.QueryPartitionInfoCommand;
import fota.FotaManager;
import model.PartitionEntry;

/**
 * QueryPartitionInfoCommand relayed to the partner: the partner's partition query. The command goes
 * out inside a 0x0D01 with the partner's header, and the partner's reply comes back inside a 0x5D
 * 0x0D01.
 */
public class PartnerQueryPartitionCommand extends QueryPartitionInfoCommand {

    public PartnerQueryPartitionCommand(FotaManager owner, PartitionEntry[] partitions) {
        super(owner, partitions);
        relayMode = true;
        // Must be copied before the lines below overwrite both fields.
        relayId = expectedCmdId;
        relayOpcode = respType;
        expectedCmdId = 0x0D01;
        respType = 0x5D;
    }

    @Override
    protected void enqueue(Command command) {
        super.enqueue(wrapCommand(command));
    }
}
