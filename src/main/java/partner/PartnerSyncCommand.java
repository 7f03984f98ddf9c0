/*
 * Relays the base battery query to the partner under the partner's agent id; the constructor keeps
 * the base command id and reply type for the relay, and each queued command is wrapped first.
 */
package partner;

import app.packet2.Command;
import app.role.DeviceRole2;

import commands.GetBatteryCommand;
import fota.FotaManager;

/**
 * GetBatteryCommand relayed to the partner: the partner's battery level. The command goes out
 * inside a 0x0D01 with the partner's header, and the partner's reply comes back inside a 0x5D
 * 0x0D01.
 */
public class PartnerSyncCommand extends GetBatteryCommand {

    public PartnerSyncCommand(FotaManager owner) {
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
    protected void enqueue(Command command) {
        super.enqueue(wrapCommand(command));
    }
}
