/*
 * Relays the base partition lock or unlock, chosen by lockState, to the partner; the constructor
 * keeps the base ids for the relay, and every queued command is wrapped first.
 */
package partner;

import app.packet2.Command;

import commands.LockUnlockCommand;
import fota.FotaManager;

/**
 * LockUnlockCommand relayed to the partner: the partner's partition lock. The command goes out
 * inside a 0x0D01 with the partner's header, and the partner's reply comes back inside a 0x5D
 * 0x0D01.
 */
public class PartnerLockUnlockCommand extends LockUnlockCommand {

    public PartnerLockUnlockCommand(FotaManager owner, boolean lockState) {
        super(owner, lockState);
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
