/*
 * Relays the base state query to the partner and routes the answer: of the state entries the base
 * parses, only those with id -1 reach the scheduler as the partner's state.
 */
package partner;

import app.packet2.Command;

import commands.QueryStateCommand;
import fota.FotaManager;
import model.StateInfo;

/**
 * QueryStateCommand relayed to the partner: the partner's FOTA state. The command goes out inside a
 * 0x0D01 with the partner's header, and the partner's reply comes back inside a 0x5D 0x0D01.
 */
public class PartnerFwInfoCommand extends QueryStateCommand {

    public PartnerFwInfoCommand(FotaManager owner, byte[] payload) {
        super(owner, payload);
        relayMode = true;
        // Taken before the overwrite below.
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
    protected void applyStates(StateInfo[] infos) {
        // Every entry with id -1 is passed on in order, so with several matches the scheduler sees
        // each one, and with none nothing is reported.
        for (int i = 0; i < infos.length; ++i) {
            if (infos[i].id == -1) {
                this.scheduler.parsePartnerState(infos[i].state);
            }
        }
    }
}
