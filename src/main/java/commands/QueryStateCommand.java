/*
 * Sends command 7172 with a length-prefixed payload. From the reply it parses state entries and
 * passes the state of each entry with id -1 to the scheduler. Status bytes 0, -48 and -47 (0xD0
 * and 0xD1 unsigned) are treated as success. Any other status marks the command as Error without
 * parsing. Unlike several sibling stages, it sets the status on the queued command directly
 * instead of calling updateCommandState.
 */
package commands;

import app.fota4.FotaStage;
import app.packet2.Command;
import app.packet2.CommandStatus;
import fota.FotaManager;
import model.StateInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class QueryStateCommand extends FotaStage {
    private byte[] payload;

    public QueryStateCommand(FotaManager scheduler, byte[] payload) {
        super(scheduler);
        this.tag = "00_QueryState";
        this.expectedCmdId = 7172;
        this.respType = 93;
        this.payload = payload;
    }

    @Override
    public void initCommands() {
        try {
            Command source = this.buildPacket();
            this.enqueue(source);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    @Override
    public CommandStatus resolveRespStatus(int seqNum, byte[] response, byte status, int commandId) {
        this.logger.d(this.tag, "resp status: " + status);
        // The command is found by the tag that enqueue registered, so initCommands must have run
        // before a reply is resolved.
        Command cmd = this.cmdMap.get(this.tag);
        if (status == 0 || status == -48 || status == -47) {
            StateInfo[] infos = StateInfo.parse(response);
            this.applyStates(infos);
            this.logger.d(this.tag, "setPacketStatusEnum Success");
            cmd.setStatus(CommandStatus.Success);
        } else {
            this.logger.d(this.tag, "setPacketStatusEnum Error");
            cmd.setStatus(CommandStatus.Error);
        }

        return cmd.getStatus();
    }

    protected Command buildPacket() throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        output.write(this.payload.length);
        output.write(this.payload);
        byte[] totalPayload = output.toByteArray();
        Command source = new Command((byte) 90, 7172, null);
        source.setPayload(totalPayload);
        return source;
    }

    protected void applyStates(StateInfo[] infos) {
        for (int i = 0; i < infos.length; ++i) {
            // Each entry with id -1 is passed on in order, so if several match, the last one's
            // state is applied last.
            if (infos[i].id == -1) {
                this.scheduler.parseAgentState(infos[i].state);
            }
        }
    }

    protected void enqueue(Command input) {
        this.cmdQueue.offer(input);
        this.cmdMap.put(this.tag, input);
    }
}
