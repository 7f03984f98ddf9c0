/*
 * Sends an InitPacket and reads the reply as byte pairs from offset 6 onward. The first pair whose
 * first byte is 0x05 is stored as the partner in the shared ConnectionManager singleton, or null
 * if there is none, and the stage is then marked done.
 */
package app.peq.stage;

import app.fota.util.HexUtil;
import app.link.CommandHeader;
import app.link.InitPacket;
import app.peq.data.ConnectionManager;
import app.packet2.Command;
import java.util.ArrayList;
import java.util.List;
import peq.PeqManager;

public class GetAvaDstStage extends AbstractPeqStage {

    public GetAvaDstStage(PeqManager manager) {
        super(manager);
        tag = "PeqStageGetAvaDst";
        cmdId = 0x0D00;
        raceType = 0x5B;
    }

    @Override
    protected Command createRequest() {
        return new InitPacket();
    }

    @Override
    protected void handlePacket(int cmdId, byte[] packet, byte status, int raceType) {
        FotaLog.d(tag, "rx packet: " + HexUtil.toHexString(packet));

        List<CommandHeader> commands = new ArrayList<>();
        // The loop bound drops an odd trailing byte: with length 11, only the pairs at 6–7 and 8–9
        // are read.
        for (int i = 6; i < packet.length - 1; i += 2) {
            CommandHeader commandHeader = new CommandHeader();
            commandHeader.first = packet[i];
            commandHeader.second = packet[i + 1];
            commands.add(commandHeader);
        }

        // check partner
        CommandHeader target = null;
        // Later pairs that also start with 0x05 are ignored.
        for (CommandHeader command : commands)
            if (command.first == (byte) 0x05) {
                target = command;
                break;
            }

        // no partner
        if (target == null) {
            ConnectionManager.getInstance().setPartner(null);
            FotaLog.d(tag, "partner not existing");
        }

        // Runs whether or not a partner was found, so the stage finishes in both cases.
        ConnectionManager.getInstance().setPartner(target);
        done = true;
    }
}
