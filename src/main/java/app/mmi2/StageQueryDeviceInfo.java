/*
 * Sends the two-byte request 00 0b under command 0x0e06 and handles the response by checking the
 * echoed action byte. A matching response with fragmentType 0 notifies the manager and marks the
 * pending command Success; any other status marks it NotSend.
 */
package app.mmi2;

import app.listener.MmiStageManager;
import app.packet2.Command;
import app.packet2.CommandStatus;

import java.io.ByteArrayOutputStream;

public class StageQueryDeviceInfo extends BaseStage {

    public StageQueryDeviceInfo(MmiStageManager manager) {
        super(manager);
        commandId = 0x0e06;
        expectedRespCode = 0x5b;
    }

    @Override
    public void send() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bos.write(0x0);
        bos.write(0x0b);
        byte[] data = bos.toByteArray();

        Command command = new Command((byte)0x5a, commandId, data);
        this.sendQueue.offer(command);
        pendingCommands.put(name, command);
    }

    @Override
    public void onResponse(int respStatus, byte[] payload, byte fragmentType, int respCode) {
        byte actionId = payload[7];
        Command command = pendingCommands.get(name);
        // A response whose byte 7 is not 0x0b belongs to another action. The stage then stops
        // running, resets queueIndex to -1 and marks its command NotSend without notifying the
        // manager.
        if (actionId != 0x0b) {
            running = false;
            queueIndex = -1;
            command.setStatus(CommandStatus.NotSend);
            return;
        }

        FotaLog.d(name, "MmiStageAncOff resp status: " + fragmentType);
        // A refusal is retried, then fails through the manager's stop.
        if (fragmentType == 0) {
            manager.notifyAncOff(fragmentType);
        }
        command.setStatus(fragmentType == 0 ? CommandStatus.Success : CommandStatus.NotSend);
    }
}
