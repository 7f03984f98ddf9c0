/*
 * Sends the stage's task ids in one command and marks the stage active. resolveRespStatus turns
 * the response state into a status on that stored command. Unless an error has already been
 * flagged, isErrorOccurred then blocks, waiting up to 15 seconds for a disconnect, before
 * deferring to the base class.
 */
package commands;

import app.packet2.Command;
import app.packet2.CommandStatus;
import fota.FotaManager;
import java.io.ByteArrayOutputStream;
import app.fota4.FotaStage;
import app.fota3.FotaStatus2;

/**
 * Commit Command
 */
public class CommitCommand extends FotaStage {
    /**
     * 15 * 1000 = 15000 milliseconds, passed to scheduler.waitForDisconnect.
     */
    final int timeoutMillis = 15 * 1000;

    public CommitCommand(FotaManager owner) {
        super(owner);
        tag = "05_Commit";
        expectedCmdId = 7170;
        respType = 91;
    }

    @Override
    public void initCommands() {
        ByteArrayOutputStream streamCommand = new ByteArrayOutputStream();
        // One count byte, then one id byte per task; three tasks give a 4-byte payload.
        streamCommand.write(fotaTasks.length);
        for (int i = 0; i < fotaTasks.length; i++) {
            streamCommand.write(fotaTasks[i].id);
        }
        byte[] payload = streamCommand.toByteArray();
        enqueue(new Command((byte) 90, 7170, payload));
        active = true;
    }

    @Override
    public boolean isErrorOccurred() {
        // When an error has already been flagged, the result returns at once without the
        // disconnect wait.
        if(!errorOccurred) {
            logger.d(tag, "wait for disconnected event with timeout 15 sec");
            scheduler.waitForDisconnect(timeoutMillis);
        }

        return super.isErrorOccurred();
    }

    @Override
    public CommandStatus resolveRespStatus(int respType, byte[] payload, byte respState, int respLength) {
        logger.d(tag, "resp status: " + respState);
        // initCommands must run first, because the command is found only by the tag that enqueue
        // stored it under.
        Command cmd = cmdMap.get(tag);
        // states 0, -48 and -47 count as success
        if(respState == 0 || respState == -48 || respState == -47) {
            cmd.setStatus(CommandStatus.Success);
        }else {
            cmd.setStatus(CommandStatus.Error);
            // Any state other than the three success values clears active.
            active = false;
            // Only state 21 sets errorOccurred; other failure states leave it false, so
            // isErrorOccurred still waits for a disconnect.
            if(respState == 21) {
                errorOccurred = true;
                responseCode = FotaStatus2.BATTERY_LOW;
            }
        }
        return cmd.getStatus();
    }

    protected void enqueue(Command command) {
        cmdQueue.offer(command);
        cmdMap.put(tag, command);
    }
}
