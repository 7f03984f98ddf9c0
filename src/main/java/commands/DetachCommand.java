/*
 * Queues one command with the single payload byte 0, keyed in cmdMap by the stage's tag;
 * expectedCmdId holds the same id as the command.
 */
package commands;

import app.fota4.FotaStage;
import app.packet2.Command;
import fota.FotaManager;

/**
 * Detaches the earbud for the update without the reset (0x1C05 with the reset flag 0), before a
 * foreground transfer or NV write; DetachResetCommand is the same command that also resets.
 */
public class DetachCommand extends FotaStage {

    public DetachCommand(FotaManager owner) {
        super(owner);
        tag = "00_Detach";
        expectedCmdId = 7173;
    }

    @Override
    public void initCommands() {
        enqueue(new Command((byte) 90, 7173, new byte[]{0}));
    }

    protected void enqueue(Command command) {
        cmdQueue.offer(command);
        cmdMap.put(tag, command);
    }
}
