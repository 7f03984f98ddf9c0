/*
 * Queues one command with id 7173 and no payload, marking the stage active; enqueue only queues it
 * and does not record it in cmdMap.
 */
package commands;

import app.packet2.Command;
import fota.FotaManager;
import app.fota4.FotaStage;

public class DetachResetCommand extends FotaStage {

    public DetachResetCommand(FotaManager owner) {
        super(owner);
        tag = "05_DetachReset";
        expectedCmdId = 7173;
    }

    @Override
    public void initCommands() {
        enqueue(new Command((byte) 90, 7173));
        active = true;
    }

    protected void enqueue(Command command) {
        cmdQueue.offer(command);
    }
}
