/*
 * Relays the base stop, built from payload and flag, to the partner along both paths the base
 * offers, the queued commands and the stop message, and each path is wrapped.
 */
package partner;

import app.packet2.Command;

import commands.StopCommand;
import fota.FotaManager;

/**
 * StopCommand relayed to the partner: the partner's stop. The command goes out inside a 0x0D01 with
 * the partner's header, and the partner's reply comes back inside a 0x5D 0x0D01.
 */
public class StopPartnerCommand extends StopCommand {

    public StopPartnerCommand(FotaManager owner, byte[] payload, byte flag) {
        super(owner, payload, flag);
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

    /**
     * The relayed stop, as it is sent straight out.
     */
    @Override
    public Command getStopMessage() {
        return wrapCommand(super.getStopMessage());
    }
}
