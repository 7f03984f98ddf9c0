/*
 * The command built in initCommands is both queued and kept in stopMessage, so the queue and a
 * caller of getStopMessage hold the same object; each initCommands call builds a new one.
 */
package commands;

import app.fota4.FotaStage;
import app.packet2.Command;
import fota.FotaManager;

/**
 * Resets the FOTA transaction after a stop (0x1C0A with no payload), as a queued stage or sent
 * straight out through {@link #getStopMessage()}.
 */
public class ResetCommand extends FotaStage {
    Command stopMessage;

    public ResetCommand(FotaManager owner) {
        super(owner);
        tag = "07_Reset";
        expectedCmdId = 7178;
        respType = 93;
    }

    @Override
    public void initCommands() {
        stopMessage = new Command((byte) 90, 7178);
        enqueue(stopMessage);
    }

    /**
     * Null until initCommands has run.
     */
    public Command getStopMessage() {
        return stopMessage;
    }

    protected void enqueue(Command command) {
        cmdQueue.offer(command);
        cmdMap.put(tag, command);
    }
}
