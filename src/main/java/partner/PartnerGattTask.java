/*
 * Relays the base file-system image check, built from the given file, to the partner; the
 * constructor keeps the base ids for the relay, and each queued command is wrapped first.
 */
package partner;

import app.packet2.Command;

import commands.GattTask;
import fota.FotaManager;

import java.io.File;

/**
 * GattTask relayed to the partner: the partner's file-system image check. The command goes out
 * inside a 0x0D01 with the partner's header, and the partner's reply comes back inside a 0x5D
 * 0x0D01.
 */
public class PartnerGattTask extends GattTask {

    public PartnerGattTask(FotaManager owner, File fsFile) {
        super(owner, fsFile);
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
