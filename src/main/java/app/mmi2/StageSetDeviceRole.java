/*
 * Sends a mode and a parameter under command 0x0e06 with action byte 0x0a, then sends the response
 * to one of two manager callbacks chosen by mode. onResponse reports fragmentType to that callback
 * and marks the command Success on 0 or NotSend otherwise.
 */
package app.mmi2;

import app.listener.MmiStageManager;
import app.packet2.Command;
import app.packet2.CommandStatus;

import java.io.ByteArrayOutputStream;

public class StageSetDeviceRole extends BaseStage {

    private byte mode;
    private byte param;
    private boolean hasParam = false;

    public StageSetDeviceRole(MmiStageManager manager, byte mode, byte param) {
        super(manager);
        // The only constructor sets hasParam, so send always writes four bytes; for example, mode
        // 3 with param 1 gives 00 0a 03 01.
        hasParam = true;
        this.mode = mode;
        this.param = param;
        commandId = 0x0e06;
        expectedRespCode = 0x5b;
    }

    @Override
    public void send() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(0x0);
        bos.write(0x0a);
        bos.write(mode);
        if (hasParam) {
            bos.write(param);
        }
        byte[] data = bos.toByteArray();
        Command command = new Command((byte)0x5a, commandId, data);
        this.sendQueue.offer(command);
        pendingCommands.put(name, command);
    }

    @Override
    public void onResponse(int respStatus, byte[] payload, byte fragmentType, int respCode) {
        byte actionId = payload[7];
        if (actionId != 0x0a) return;   // Ignore responses for other actions.

        FotaLog.d(name, "MmiStageAncOn resp status: " + fragmentType);
        // mode is a signed byte: 7 goes to the high callback, while (byte)0x85, which is -123,
        // goes to the low one.
        if (mode >= 5) {
            manager.notifyAncOnHigh(fragmentType);
        } else {
            manager.notifyAncOnLow(fragmentType);
        }
        Command command = pendingCommands.get(name);
        command.setStatus(fragmentType == 0 ? CommandStatus.Success : CommandStatus.NotSend);
    }
}
