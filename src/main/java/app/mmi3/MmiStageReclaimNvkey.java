/*
 * Asks the device to reclaim one nvkey with command 2563. The payload is the nvkey id as a
 * little-endian short, and needsAck is set. configure sets the ids and the key. enqueueRequest is
 * the one place where the command is queued and registered, so the relay subclass overrides it to
 * wrap the command.
 */
package app.mmi3;

import app.packet2.Command;
import app.packet2.CommandStatus;
import app.listener2.MmiManager;
import app.fota.util.HexUtil;

public class MmiStageReclaimNvkey extends MmiStageBase {
    private short nvkeyId;

    public MmiStageReclaimNvkey(MmiManager manager, short nvkeyId) {
        super(manager);
        this.configure(nvkeyId);
    }

    @Override
    public void sendRequest() {
        byte[] payload = HexUtil.shortToBytesLE(this.nvkeyId);
        Command cmd = new Command((byte) 90, 2563);
        cmd.setPayload(payload);
        this.enqueueRequest(cmd);
    }

    @Override
    public void onResponse(int eventId, byte[] packet, byte status, int channel) {
        logger.d(this.stageName, "RACE_NVKEY_RECLAIM resp status: " + status);
        Command cmd = this.commands.get(this.stageName);
        // Status 0 gives Success and result 0. done is left unchanged on both branches.
        if (status == 0) {
            cmd.setStatus(CommandStatus.Success);
            this.result = 0;
        } else {
            cmd.setStatus(CommandStatus.NotSend);
        }
    }

    /**
     * Called from the constructor, so it runs before a subclass constructor body such as
     * configureRelay, which then overwrites the outer ids.
     */
    void configure(short nvkeyId) {
        this.commandId = 2563;
        this.responseType = 91;
        this.nvkeyId = nvkeyId;
        this.needsAck = true;
    }

    protected void enqueueRequest(Command cmd) {
        this.queue.offer(cmd);
        this.commands.put(this.stageName, cmd);
    }
}
