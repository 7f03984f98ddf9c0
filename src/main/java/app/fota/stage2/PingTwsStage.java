/*
 * Sends ping command 0x1C1B to one client and keeps a class-wide sequence counter. sendRequest
 * runs the BaseTask version first, then sends a two-byte payload, 0x01 and the client id, stored
 * under the fixed key FotaStageTwsPing instead of the task name. On a zero-status reply, if the
 * stored command is not yet Success, the counter is reset to zero and the command marked Success.
 */
package app.fota.stage2;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicInteger;

import app.packet2.Command;
import app.packet2.CommandStatus;
import app.role.DeviceRole2;
import app.task.BaseTask;
import fota.listener.FotaSession;

public class PingTwsStage  extends BaseTask {
    /**
     * Static, so every instance and caller reads and resets the same counter.
     */
    public static AtomicInteger sequence = new AtomicInteger(0x00);
    private byte clientId = DeviceRole2.AGENT.getId();

    public PingTwsStage(FotaSession session, byte clientId) {
        super(session);

        this.commandId = 0x1C1B;

        this.clientId = clientId;
        this.moduleId = 0x5D;
    }


    public static void resetSequence() {
        sequence.set(0x00);
    }
    public static int nextSequence() {
        // Increments before returning, so the first call after a reset yields 1.
        return sequence.addAndGet(1);
    }

    @Override
    public void sendRequest() {
        super.sendRequest();

        Command cmd = new Command((byte)0x5A, 0x1C1B);

        ByteArrayOutputStream bos1 = new ByteArrayOutputStream();


        bos1.write(0x01);
        bos1.write(this.clientId);


        cmd.setPayload(bos1.toByteArray());

        outbox.offer(cmd);
        commands.put("FotaStageTwsPing", cmd);
    }

    @Override
    public void onResponse(int commandId, byte[] payload, byte status, int len) {
        logger.d("FotaStageTwsPing", "RACE_FOTA_PING resp status: " + status);
        // A non-zero status returns before the stored command is touched, leaving its status
        // unchanged.
        if (status != 0x00) {
            return;
        }
        Command c = commands.get("FotaStageTwsPing");
        if (c.getStatus() != CommandStatus.Success){
            resetSequence();
            c.setStatus(CommandStatus.Success);
        }
    }
}
