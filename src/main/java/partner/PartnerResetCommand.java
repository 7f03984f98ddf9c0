/*
 * Relays the base transaction reset to the partner along two paths, the queue and the stop
 * message, and each path wraps what the base builds.
 */
package partner;

import app.packet2.Command;

import commands.ResetCommand;
import fota.FotaManager;

/**
 * ResetCommand relayed to the partner: the partner's transaction reset. The command goes out inside
 * a 0x0D01 with the partner's header, and the partner's reply comes back inside a 0x5D 0x0D01.
 */
public class PartnerResetCommand extends ResetCommand {

    public PartnerResetCommand(FotaManager owner) {
        super(owner);
        relayMode = true;
        relayId = expectedCmdId;
        // Read before the overwrite below, so the relay keeps the base's own id and reply type.
        relayOpcode = respType;
        expectedCmdId = 0x0D01;
        respType = 0x5D;
    }

    @Override
    protected void enqueue(Command command) {
        super.enqueue(wrapCommand(command));
    }

    /**
     * The relayed reset, as it is sent straight out.
     */
    @Override
    public Command getStopMessage() {
        return wrapCommand(super.getStopMessage());
    }
}
