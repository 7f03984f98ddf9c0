/*
 * Sends an InitPacket and scans the reply for a two-byte entry whose first byte is 5, logging when
 * none is found. The stage is marked done either way, so the scan only affects the log.
 */
package app.mmi2;

import app.listener.MmiStageManager;
import app.link.CommandHeader;
import app.link.InitPacket;

import java.util.ArrayList;
import java.util.List;

public class PartnerCheckStage extends BaseStage {
    public PartnerCheckStage(MmiStageManager manager) {
        super(manager);
        configure();
    }

    @Override
    public void sendRequest() {
        InitPacket command = new InitPacket();
        sendQueue.offer(command);
        pendingCommands.put(stageName, command);
    }

    @Override
    public void handleResponse(int commandId, byte[] packet, byte status, int extra) {
        List<CommandHeader> supportedCommand = new ArrayList<>();
        // Entries are byte pairs starting at byte 6. The bound length-1 keeps i+1 in range, so a
        // trailing odd byte is skipped. For example, an 11-byte reply yields pairs at 6 and 8 and
        // ignores byte 10.
        for (int i = 6; i < packet.length-1; i+=2) {
            CommandHeader header = new CommandHeader();
            header.first = packet[i];
            header.second = packet[i+1];
            supportedCommand.add(header);
        }

        CommandHeader partnerHead = null;
        for(CommandHeader ch:supportedCommand) {
            if (ch.first == 5) {
                partnerHead = ch;
                break;
            }
        }

        if(partnerHead==null) {
            logger.d(stageName, "partner not existing");
        }

        done = true;
        errorCode = 0;
    }

    /**
     * Sets the command id and retry limit. The constructor calls it right after super, so both are
     * in place before the stage is used.
     */
    void configure() {
        commandId = 3328;
        maxRetry = 91;
    }
}
