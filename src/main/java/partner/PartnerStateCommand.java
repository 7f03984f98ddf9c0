/*
 * Relays the base firmware info query to the partner and, by overriding applyFwInfo, hands the
 * parsed payload to the scheduler as the partner's version info.
 */
package partner;

import app.packet2.Command;

import commands.GetFwInfoCommand;
import fota.FotaManager;

/**
 * GetFwInfoCommand relayed to the partner: the partner's firmware info. The command goes out inside
 * a 0x0D01 with the partner's header, and the partner's reply comes back inside a 0x5D 0x0D01.
 */
public class PartnerStateCommand extends GetFwInfoCommand {

    public PartnerStateCommand(FotaManager owner, byte[] payload) {
        super(owner, payload);
        relayMode = true;
        // Read before the overwrite below.
        relayId = expectedCmdId;
        relayOpcode = respType;
        expectedCmdId = 0x0D01;
        respType = 0x5D;
    }

    @Override
    protected void enqueue(Command command) {
        super.enqueue(wrapCommand(command));
    }

    @Override
    protected void applyFwInfo(byte[] payload) {
        this.scheduler.parsePartnerVersionInfo(payload);
    }
}
