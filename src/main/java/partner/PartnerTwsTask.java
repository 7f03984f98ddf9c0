/*
 * Relays the base block writes to the partner under the partner's agent id; each command is
 * wrapped before the base queues it under its key, and the base ids are kept for the relay.
 */
package partner;

import app.packet2.Command;
import app.role.DeviceRole2;

import commands.TwsTask;
import fota.FotaManager;

/**
 * TwsTask relayed to the partner: the partner's block writes. The command goes out inside a 0x0D01
 * with the partner's header, and the partner's reply comes back inside a 0x5D 0x0D01.
 */
public class PartnerTwsTask extends TwsTask {

    public PartnerTwsTask(FotaManager owner) {
        super(owner);
        agentId = DeviceRole2.PARTNER.getId();
        relayMode = true;
        // Read before the overwrite below.
        relayId = expectedCmdId;
        relayOpcode = respType;
        expectedCmdId = 0x0D01;
        respType = 0x5D;
    }

    @Override
    protected void enqueue(Command command, String key) {
        super.enqueue(wrapCommand(command), key);
    }
}
