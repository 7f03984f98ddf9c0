/*
 * Switches the commit to its relayed form and reports errors straight from errorOccurred.
 */
package partner;

import app.packet2.Command;

import commands.CommitCommand;
import fota.FotaManager;

/**
 * CommitCommand relayed to the partner: the partner's commit. The command goes out inside a 0x0D01
 * with the partner's header, and the partner's reply comes back inside a 0x5D 0x0D01.
 */
public class PartnerCommitCommand extends CommitCommand {

    public PartnerCommitCommand(FotaManager owner) {
        super(owner);
        relayMode = true;
        // The base's id and type must be copied into the relay fields before 0x0D01 and 0x5D
        // overwrite them.
        relayId = expectedCmdId;
        relayOpcode = respType;
        expectedCmdId = 0x0D01;
        respType = 0x5D;
    }

    @Override
    protected void enqueue(Command command) {
        // Every command the base enqueues passes through wrapCommand first.
        super.enqueue(wrapCommand(command));
    }

    /**
     * The agent's link stays up when the partner commits, so there is no disconnect to wait for.
     */
    @Override
    public boolean isErrorOccurred() {
        return errorOccurred;
    }
}
