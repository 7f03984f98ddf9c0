/*
 * Sends command 7175, whose payload is a length byte followed by partition selectors, and stores
 * the agent version from the reply. With no selectors given, the payload defaults to the single
 * byte 0xFF. Only a reply whose byte 7 equals 1 is parsed: the block at byte 10, with its length
 * taken from byte 9, goes to setAgentVersion. The device's status byte decides the command state
 * either way.
 */
package commands;

import app.fota4.FotaStage;
import app.packet2.Command;
import app.packet2.CommandStatus;
import fota.FotaManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class GetVersionCommand extends FotaStage {
    private byte[] payload;

    /**
     * Asks for the version of every partition (FF).
     */
    public GetVersionCommand(FotaManager scheduler) {
        this(scheduler, new byte[]{(byte) 0xFF});
    }

    public GetVersionCommand(FotaManager scheduler, byte[] payload) {
        super(scheduler);
        this.tag = "00_GetVersion";
        this.expectedCmdId = 7175;
        this.respType = 93;
        this.payload = payload;
    }

    @Override
    public void initCommands() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(this.payload.length);

        try {
            stream.write(this.payload);
        } catch (IOException e) {
            e.printStackTrace();
        }

        byte[] totalPayload = stream.toByteArray();
        Command cmd = new Command((byte) 90, 7175);
        cmd.setPayload(totalPayload);
        this.enqueue(cmd);
    }

    @Override
    public CommandStatus resolveRespStatus(int seqNum, byte[] response, byte status, int commandId) {
        this.logger.d(this.tag, "resp status: " + status);
        if (response.length >= 10 && response[7] == 1) {
            byte version = response[8];
            byte tlvSize = response[9];
            // For example, a 12-byte reply with byte 9 equal to 2 copies bytes 10 and 11. A length
            // of 3 would overrun the array and is ignored.
            if (tlvSize >= 0 && tlvSize <= response.length - 10) {
                byte[] payload = new byte[tlvSize];
                System.arraycopy(response, 10, payload, 0, tlvSize);
                this.applyVersion(payload);
            }
        }

        return this.updateCommandState(status);
    }

    protected void applyVersion(byte[] payload) {
        this.scheduler.setAgentVersion(payload);
    }

    /* Queues the command and registers it under this stage's tag. */
    protected void enqueue(Command input) {
        cmdQueue.offer(input);
        this.cmdMap.put(tag, input);
    }
}
