/*
 * Builds the single command for this stage from the stage's task list, queues it and records it in
 * cmdMap under the stage tag. The command id sent in initCommands matches expectedCmdId set in the
 * constructor.
 */
package commands;

import app.packet2.Command;
import fota.FotaManager;
import java.io.ByteArrayOutputStream;
import app.fota4.FotaStage;

/**
 * CheckIntegrityCommand is used to check the integrity of the firmware image.
 */
public class CheckIntegrityCommand extends FotaStage {

    public CheckIntegrityCommand(FotaManager owner) {
        super(owner);
        tag = "04_CheckIntegrityStorage";
        expectedCmdId = 7169;
        respType = 93;
    }

    @Override
    public void initCommands() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // ByteArrayOutputStream.write(int) keeps only the low byte, so the payload is one count
        // byte and then an id byte and a type byte per task; two tasks give 5 bytes.
        stream.write(fotaTasks.length);
        for (int i = 0; i < fotaTasks.length; i++) {
            stream.write(fotaTasks[i].id);
            stream.write(fotaTasks[i].type);
        }
        byte[] payload = stream.toByteArray();
        enqueue(new Command((byte) 90, 7169, payload));
    }

    protected void enqueue(Command command) {
        cmdQueue.offer(command);
        // Keying by the stage tag means a second call replaces the earlier map entry.
        cmdMap.put(tag, command);
    }
}
