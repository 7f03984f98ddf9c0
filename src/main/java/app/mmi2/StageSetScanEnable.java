/*
 * Sends a two-byte toggle under command 0x1101, either 0xa4 to enable or 0xa5 to disable, followed
 * by 0x00. It reports success through notifyGameMode. Byte 6 of the response decides success,
 * while fragmentType is only logged.
 */
package app.mmi2;

import app.listener.MmiStageManager;
import app.packet2.Command;
import app.packet2.CommandStatus;

import java.io.ByteArrayOutputStream;

public class StageSetScanEnable extends BaseStage {

    boolean enabled;

    public StageSetScanEnable(MmiStageManager manager, boolean enabled) {
        super(manager);
        this.enabled = enabled;
        commandId = 0x1101;
        expectedRespCode = 0x5b;
    }

    @Override
    public void send() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(enabled ? 0xa4 : 0xa5);
        bos.write(0x00);
        byte[] data = bos.toByteArray();

        Command command = new Command((byte)0x5a, commandId, data);
        this.sendQueue.offer(command);
        pendingCommands.put(name, command);
    }

    @Override
    public void onResponse(int respStatus, byte[] data, byte fragmentType, int respCode) {
        // Masking with 0xff reads the byte as unsigned, so 0xff becomes 255 and counts as
        // non-zero; a non-zero state leaves the command status unchanged.
        int state = data[6] & 0xff;
        FotaLog.d(name, "MmiStageSetGameMode resp status: " + (int) fragmentType);
        Command command = pendingCommands.get(name);
        // A refusal is retried, then fails through the manager's stop.
        if (state == 0) {
            manager.notifyGameMode(enabled);
            command.setStatus(CommandStatus.Success);
        }
    }
}
