/*
 * Switches the detach to its relayed form; each enqueued command is wrapped first.
 */
package partner;

import app.packet2.Command;

import commands.DetachCommand;
import fota.FotaManager;

/**
 * DetachCommand relayed to the partner: the partner's detach. The command goes out inside a 0x0D01
 * with the partner's header, and the partner's reply comes back inside a 0x5D 0x0D01.
 */
public class PartnerDetachCommand extends DetachCommand {

    public PartnerDetachCommand(FotaManager owner) {
        super(owner);
        relayMode = true;
        // relayId and relayOpcode take the base's values before 0x0D01 and 0x5D overwrite them.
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
