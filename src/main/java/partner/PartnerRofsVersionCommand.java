/*
 * Relays the base file-system version query to the partner and sends the version bytes the base
 * extracts to the scheduler as the partner's, in place of the base's handling.
 */
package partner;

import app.packet2.Command;

import commands.GetRofsVersionCommand;
import fota.FotaManager;

/**
 * GetRofsVersionCommand relayed to the partner: the partner's file-system version. The command goes
 * out inside a 0x0D01 with the partner's header, and the partner's reply comes back inside a 0x5D
 * 0x0D01.
 */
public class PartnerRofsVersionCommand extends GetRofsVersionCommand {

    public PartnerRofsVersionCommand(FotaManager owner) {
        super(owner);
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
    protected void applyRofsVersion(byte[] versionBytes) {
        // Overrides where the version goes; this method hands the bytes over unchanged.
        this.scheduler.setPartnerFsVersion(versionBytes);
    }
}
