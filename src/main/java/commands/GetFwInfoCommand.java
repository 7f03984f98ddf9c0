/*
 * Sends command 7177 with a length-prefixed payload, then takes a length-delimited block from the
 * reply and hands it to the scheduler as agent version info. The command state always comes from
 * the device's status byte, whether or not a block was parsed.
 */
package commands;

import app.fota4.FotaStage;
import app.packet2.Command;
import app.packet2.CommandStatus;
import fota.FotaManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class GetFwInfoCommand extends FotaStage {
    private byte[] payload;

    public GetFwInfoCommand(FotaManager scheduler, byte[] payload) {
        super(scheduler);
        this.tag = "00_GetFwInfo";
        this.expectedCmdId = 7177;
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
        Command cmd = new Command((byte) 90, 7177);
        cmd.setPayload(totalPayload);
        this.enqueue(cmd);
    }

    @Override
    public CommandStatus resolveRespStatus(int seqNum, byte[] response, byte status, int commandId) {
        this.logger.d(this.tag, "resp status: " + status);
        // Byte 9 gives the block length and the block starts at byte 10. For example, a 15-byte
        // reply allows lengths 0 to 5. A length byte above 127 reads as negative and is skipped,
        // so no copy can run past the array.
        if (response.length >= 10) {
            byte faiNum = response[7];
            byte tlvSize = response[9];
            if (tlvSize >= 0 && tlvSize <= response.length - 10) {
                byte[] payload = new byte[tlvSize];
                System.arraycopy(response, 10, payload, 0, tlvSize);
                this.applyFwInfo(payload);
            }
        }
        return this.updateCommandState(status);
    }

    protected void applyFwInfo(byte[] payload) {
        this.scheduler.parseAgentVersionInfo(payload);
    }

    protected void enqueue(Command input) {
        cmdQueue.offer(input);
        this.cmdMap.put(tag, input);
    }
}
