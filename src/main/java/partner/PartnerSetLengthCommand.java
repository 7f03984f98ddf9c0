/*
 * Relays the base NV key reclaim with the given length to the partner; the constructor keeps the
 * base ids for the relay, and each queued command is wrapped first.
 */
package partner;

import app.packet2.Command;

import commands.SetLengthCommand;
import fota.FotaManager;

/**
 * SetLengthCommand relayed to the partner: the partner's NV key reclaim. The command goes out
 * inside a 0x0D01 with the partner's header, and the partner's reply comes back inside a 0x5D
 * 0x0D01.
 */
public class PartnerSetLengthCommand extends SetLengthCommand {

    public PartnerSetLengthCommand(FotaManager owner, short length) {
        super(owner, length);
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
}
