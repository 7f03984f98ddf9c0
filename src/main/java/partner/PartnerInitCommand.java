/*
 * Opens the partner session by queueing one InitPacket under its tag. resolveRespStatus then scans
 * the reply for the partner's header, hands it to the scheduler and reports success. With no
 * partner it flags an error and reports the PARTNER_NOT_FOUND ordinal as the command state.
 */
package partner;

import app.fota3.AgentCommand;
import app.fota3.FotaStatus2;
import app.fota4.FotaStage;
import app.link.CommandHeader;
import app.link.InitPacket;
import app.packet2.CommandStatus;

import fota.FotaManager;

/**
 * Finds the partner (0x0D00). The reply lists the earbuds in reach as 2-byte headers from byte 6;
 * the one whose first byte is 5 is the partner, and its header relays every partner command after
 * it. With none the stage fails with PARTNER_NOT_FOUND.
 */
public class PartnerInitCommand extends FotaStage {

    public PartnerInitCommand(FotaManager owner) {
        super(owner);
        tag = "00_GetAvaDst";
        expectedCmdId = 0x0D00;
        respType = 0x5B;
        responseType = AgentCommand.GetAvaDst;
    }

    @Override
    public void initCommands() {
        InitPacket initPacket = new InitPacket();
        cmdQueue.offer(initPacket);
        cmdMap.put(tag, initPacket);
    }

    @Override
    public CommandStatus resolveRespStatus(int cmdId, byte[] resp, byte status, int respType) {
        CommandHeader partner = null;
        // The bound i < resp.length - 1 keeps i + 1 in range, so an odd trailing byte is skipped,
        // and the loop stops at the first match. Example: a 10-byte reply ending 3, 1, 5, 2 checks
        // bytes 6-7, then 8-9, and takes 5, 2.
        for (int i = 6; i < resp.length - 1 && partner == null; i += 2) {
            if (resp[i] == 5) {
                partner = new CommandHeader();
                partner.first = resp[i];
                partner.second = resp[i + 1];
            }
        }
        // The list stands where other replies hold their status.
        respStatus = 0;
        if (partner == null) {
            logger.d(tag, "partner not existing");
            errorOccurred = true;
            responseCode = FotaStatus2.PARTNER_NOT_FOUND;
            // The error reaches the command state as the ordinal of PARTNER_NOT_FOUND, while the
            // success path below reports 0.
            return updateCommandState((byte) responseCode.ordinal());
        }
        // The found header goes to the scheduler before the stage reports success.
        scheduler.setFotaCallback(partner);
        return updateCommandState((byte) 0);
    }
}
