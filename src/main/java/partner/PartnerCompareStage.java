/*
 * Switches the compare stage to the partner's image: the agent id becomes the partner's and ids
 * are remapped for relay.
 */
package partner;

import app.packet2.Command;
import app.role.DeviceRole2;

import commands.CompareStage;
import fota.FotaManager;

import java.io.InputStream;

/**
 * CompareStage relayed to the partner: the partner's image blocks and their erase status. The
 * command goes out inside a 0x0D01 with the partner's header, and the partner's reply comes back
 * inside a 0x5D 0x0D01.
 */
public class PartnerCompareStage extends CompareStage {

    public PartnerCompareStage(FotaManager owner, InputStream image) {
        super(owner, image);
        agentId = DeviceRole2.PARTNER.getId();
        relayMode = true;
        // Copying the base's id and type into the relay fields must happen before they are
        // replaced.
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
