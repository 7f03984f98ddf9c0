/*
 * Relayed full nvkey write. The parent's configure sets 2561 on channel 91, then configureRelay
 * sets the outer 3329 on channel 93 and keeps 2561 as the inner id. The given timeout replaces the
 * parent's, and enqueueRequest wraps the WriteFullKeyCommand with toRelay.
 */
package app.mmi3;

import app.packet2.Command;
import app.listener2.MmiManager;

public class MmiStageRelayWriteFullNvkey extends MmiStageWriteFullNvkey {

    public MmiStageRelayWriteFullNvkey(MmiManager manager, int nvkeyId, byte[] keyData, int timeout) {
        super(manager, nvkeyId, keyData);
        this.configureRelay();
        // Assigned after configureRelay, using the parent constructor that takes no timeout.
        super.timeoutMs = timeout;
    }

    @Override
    protected void enqueueRequest(Command cmd) {
        cmd = toRelay(cmd);
        this.queue.offer(cmd);
        this.commands.put(this.stageName, cmd);
    }

    void configureRelay() {
        this.commandId = 3329;
        this.responseType = 93;
        this.innerCommandId = 2561;
        this.innerResponseType = 91;
        super.relay = true;
    }
}
