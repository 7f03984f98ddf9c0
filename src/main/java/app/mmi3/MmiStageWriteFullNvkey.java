/*
 * Writes a whole nvkey value. sendRequest builds a WriteFullKeyCommand from the id and data,
 * passes it to enqueueRequest, then sets the manager timeout to 5000 ms. onResponse marks the
 * command by its status and sets the timeout to 1000 ms. configure sets command 2561 on channel 91
 * and needsAck, and the relay subclass overrides enqueueRequest to wrap the command.
 */
package app.mmi3;

import app.packet2.Command;
import app.packet2.CommandStatus;
import app.listener2.MmiManager;
import nvkey.WriteFullKeyCommand;

public class MmiStageWriteFullNvkey extends MmiStageBase {
    private int nvkeyId;
    private byte[] keyData;

    public MmiStageWriteFullNvkey(MmiManager manager, int nvkeyId, byte[] keyData) {
        super(manager);
        this.configure(nvkeyId, keyData);
    }

    public MmiStageWriteFullNvkey(MmiManager manager, int nvkeyId, byte[] keyData, int timeout) {
        super(manager);
        this.configure(nvkeyId, keyData);
        // Stored in the base timeoutMs after configure has run.
        super.timeoutMs = timeout;
    }

    @Override
    public void sendRequest() {
        // Passed to enqueueRequest as a Command, so subclasses can wrap it.
        WriteFullKeyCommand c = new WriteFullKeyCommand(this.nvkeyId, this.keyData);
        this.enqueueRequest(c);
        this.manager.setTimeoutMs(5000);
    }

    @Override
    public void onResponse(int eventId, byte[] packet, byte status, int channel) {
        logger.d(this.stageName, "RACE_NVKEY_WRITEFULLKEY resp status: " + status);
        Command cmd = this.commands.get(this.stageName);
        // Only the command status changes here; done and result are left as they were.
        cmd.setStatus(status == 0 ? CommandStatus.Success : CommandStatus.NotSend);
        this.manager.setTimeoutMs(1000);
    }

    void configure(int nvkeyId, byte[] keyData) {
        this.commandId = 2561;
        this.responseType = 91;
        this.nvkeyId = nvkeyId;
        this.keyData = keyData;
        this.needsAck = true;
    }

    protected void enqueueRequest(Command cmd) {
        this.queue.offer(cmd);
        this.commands.put(this.stageName, cmd);
    }

}
