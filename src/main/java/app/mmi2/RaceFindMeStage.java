/*
 * Sends a command carrying the three constructor bytes in order. On any reply it marks the pending
 * command Success when status is 0 and NotSend otherwise. handleResponse checks no command id and
 * sets neither done nor errorCode.
 */
package app.mmi2;

import app.listener.MmiStageManager;
import app.packet2.Command;
import app.packet2.CommandStatus;

import java.io.ByteArrayOutputStream;

public class RaceFindMeStage extends BaseStage {

    private byte payloadByte1;
    private byte payloadByte2;
    private byte payloadByte3;

    public RaceFindMeStage(MmiStageManager manager, byte b1, byte b2, byte b3) {
        super(manager);
        commandId = 11265;
        maxRetry = 91;

        payloadByte1 = b1;
        payloadByte2 = b2;
        payloadByte3 = b3;
    }

    @Override
    public void sendRequest() {
        // ByteArrayOutputStream.write(int) keeps only the low eight bits, so each byte is written
        // exactly as given, giving a three-byte payload.
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(payloadByte1);
        o.write(payloadByte2);
        o.write(payloadByte3);
        byte[] payload = o.toByteArray();
        Command cmd = new Command((byte) 90, commandId, payload);
        sendQueue.offer(cmd);
        pendingCommands.put(stageName, cmd);
    }

    @Override
    public void handleResponse(int commandId, byte[] packet, byte status, int extra) {
        logger.d(stageName, "RACE_FIND_ME resp status: "  + status);

        Command command =pendingCommands.get(stageName);
        command.setStatus(status == 0 ? CommandStatus.Success : CommandStatus.NotSend);
    }
}
