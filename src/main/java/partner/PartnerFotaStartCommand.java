/*
 * Turns the base FOTA start, with the caller's payload, into its partner relay; the constructor
 * keeps the base ids for the relay, and every queued command is wrapped first.
 */
package partner;

import app.packet2.Command;

import commands.FotaStartCommand;
import fota.FotaManager;

/**
 * FotaStartCommand relayed to the partner: the partner's FOTA start. The command goes out inside a
 * 0x0D01 with the partner's header, and the partner's reply comes back inside a 0x5D 0x0D01.
 */
public class PartnerFotaStartCommand extends FotaStartCommand {

    public PartnerFotaStartCommand(FotaManager owner, byte[] payload) {
        super(owner, payload);
        relayMode = true;
        // Must come before the overwrite below.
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
