/*
 * Relayed nvkey reclaim. The parent constructor sets command 2563, then configureRelay changes the
 * outer ids to 3329 on channel 93 and sets relay. enqueueRequest wraps the built command with
 * toRelay before queueing it.
 */
package app.mmi3;

import app.packet2.Command;
import app.listener2.MmiManager;

public class MmiStageRelayReclaimNvkey extends MmiStageReclaimNvkey {
    public MmiStageRelayReclaimNvkey(MmiManager manager, short nvkeyId) {
        super(manager, nvkeyId);
        this.configureRelay();
    }

    @Override
    protected void enqueueRequest(Command cmd) {
        cmd = toRelay(cmd);
        this.queue.offer(cmd);
        this.commands.put(this.stageName, cmd);
    }

    /**
     * Must run after the parent's configure, or commandId would be reset to 2563.
     */
    void configureRelay() {
        this.commandId = 3329;
        this.responseType = 93;
        this.innerCommandId = 2563;
        this.innerResponseType = 91;
        super.relay = true;
    }
}
