/*
 * Builds one cancel command whose payload pairs each caller-supplied byte with the same flag,
 * queues it, records it in cmdMap under the stage tag and keeps it for getStopMessage.
 */
package commands;

import app.packet2.Command;
import fota.FotaManager;
import java.io.ByteArrayOutputStream;
import app.fota4.FotaStage;
import app.fota3.AgentCommand;

/**
 * stop firmware update command
 */
public class StopCommand extends FotaStage {
    private byte[] payload;
    private byte flag;
    Command stopMessage;

    /**
     * payload must be non-null, because initCommands reads its length.
     */
    public StopCommand(FotaManager owner, byte[] payload, byte flag) {
        super(owner);
        tag = "06_Stop";
        expectedCmdId = 7171;
        respType = 93;
        this.payload = payload;
        this.flag = flag;
        responseType = AgentCommand.Cancel;
    }

    @Override
    public void initCommands() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(7);
        // The count byte is the low byte of payload.length; payload {1, 2} with flag 0 gives [7,
        // 2, 1, 0, 2, 0].
        stream.write(payload.length);
        for (int index = 0; index < payload.length; index++) {
            stream.write(payload[index]);
            stream.write(flag);
        }
        byte[] data = stream.toByteArray();
        stopMessage = new Command((byte) 90, 7171);
        stopMessage.setPayload(data);
        enqueue(stopMessage);
    }

    /**
     * Returns null until initCommands has run.
     */
    public Command getStopMessage() {
        return stopMessage;
    }

    protected void enqueue(Command command) {
        cmdQueue.offer(command);
        cmdMap.put(tag, command);
    }
}
