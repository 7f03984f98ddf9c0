/*
 * Relays the base version query to the partner and, by overriding applyVersion, stores the reply
 * payload in the scheduler as the partner's version instead of the base's handling.
 */
package partner;

import app.packet2.Command;

import commands.GetVersionCommand;
import fota.FotaManager;

/**
 * GetVersionCommand relayed to the partner: the partner's version. The command goes out inside a
 * 0x0D01 with the partner's header, and the partner's reply comes back inside a 0x5D 0x0D01.
 */
public class PartnerVersionCommand extends GetVersionCommand {

    public PartnerVersionCommand(FotaManager owner) {
        super(owner);
        relayMode = true;
        relayId = expectedCmdId;
        // Read before the overwrite below.
        relayOpcode = respType;
        expectedCmdId = 0x0D01;
        respType = 0x5D;
    }

    @Override
    protected void enqueue(Command command) {
        super.enqueue(wrapCommand(command));
    }

    @Override
    protected void applyVersion(byte[] payload) {
        this.scheduler.setPartnerVersion(payload);
    }
}
