/*
 * Requests the device model name and stores it on the session. sendRequest turns requestCode into
 * two bytes via HexUtil.shortToBytesLE, builds the command with createCommand and stores it under
 * the task name. onResponse reads a 16-bit length from payload bytes 3 and 2, and only when it
 * exceeds 40 extracts the model name and marks the task done.
 */
package app.fota.stage2;

import java.util.Arrays;

import app.packet2.Command;
import app.packet2.CommandStatus;
import app.fota3.AgentCommand;
import app.fota.util.HexUtil;
import app.task.BaseTask;
import fota.listener.FotaSession;

public class GetModelNameStage extends BaseTask {

    private int requestCode = 0xF500; //62720

    public GetModelNameStage(FotaSession session) {
        super(session);
        this.name = "00_GetModelName";
        this.stage = AgentCommand.GetModelName;
    }

    @Override
    public void sendRequest() {
        byte[] payload =  HexUtil.shortToBytesLE((short) requestCode);
        Command cmd = createCommand(payload);
        outbox.offer(cmd);
        commands.put(name, cmd);
    }

    @Override
    public void onResponse(int commandId, byte[] payload, byte status, int len) {
        //16bit 的 長度 ，分兩個 byte 來表達
        short length =HexUtil.bytesToShort(payload[3], payload[2]);
        logger.d(name, "resp length: " + length);
        Command c = commands.get(name);
        CommandStatus s = CommandStatus.NotSend;
        // A length of 40 or less leaves the status NotSend and succeeded and attempts unchanged.
        if (length >40){
            Arrays.copyOfRange(payload, 8, 28);
          // The end index is exclusive, so this takes the 20 bytes at indices 28 through 47.
          String modelName = HexUtil.printableText(Arrays.copyOfRange(payload, 28, 48));
        this.session.setModelName(modelName);

        // Resetting attempts here clears the retry count once a name has been read.
        this.succeeded = true;
        this.attempts = 0;
        s = CommandStatus.Success;
        }


        c. setStatus(s);
    }
}
