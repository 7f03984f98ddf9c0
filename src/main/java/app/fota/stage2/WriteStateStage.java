/*
 * Sends command 0x1C06 carrying a state value and stores it under the task name; no reply handling
 * is defined here.
 */
package app.fota.stage2;

import app.packet2.Command;
import app.fota3.AgentCommand;
import app.task.BaseTask;
import fota.listener.FotaSession;

public class WriteStateStage extends BaseTask {

    private    int state;

    public WriteStateStage(   FotaSession session, int state) {
        super(session);
        this.name = "00_WriteState";
        this.commandId = 0x1C06;

        this.moduleId = 0x5B;
        this.state = state;
        this.stage = AgentCommand.WriteState;
    }

    @Override
    public void sendRequest() {
        // Only the low 16 bits are sent, low byte first: state 0x1234 becomes 0x34, 0x12.
        Command cmd = new Command((byte)0x5A, this.commandId, new byte[]{
                (byte)(this.state & 0xFF), (byte)((this.state >> 8) & 0xFF)
        });
        outbox.offer(cmd);
        commands.put(name, cmd);
    }
}
