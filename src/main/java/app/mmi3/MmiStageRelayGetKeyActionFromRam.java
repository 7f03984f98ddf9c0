/*
 * Runs the parent's key-action query on the partner device: the 2571 command is wrapped by toRelay
 * and sent as command 3329. Setting relay makes the parent pick slots for the partner side and
 * report under the partner id.
 */
package app.mmi3;

import app.packet2.Command;
import app.listener2.MmiManager;

public class MmiStageRelayGetKeyActionFromRam extends MmiStageGetKeyActionFromRam {
    public MmiStageRelayGetKeyActionFromRam(MmiManager manager) {
        super(manager);
        commandId = 3329;
        responseType = 93;
        innerCommandId = 2571;
        innerResponseType = 93;
        relay = true;
    }

    @Override
    public void sendRequest() {
        Command cmd = new Command((byte) 90, 2571);
        cmd = toRelay(cmd);
        this.queue.offer(cmd);
        this.commands.put(this.stageName, cmd);
    }

}
