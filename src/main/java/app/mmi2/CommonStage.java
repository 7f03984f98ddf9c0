/*
 * Re-sends a received frame as a command. The constructor splits the frame into packet type,
 * command id and payload, and sendRequest sends these under stageName. handleResponse completes
 * the stage when a reply with the same command id arrives, then passes the whole reply to the
 * manager.
 */
package app.mmi2;

import app.listener.MmiStageManager;
import app.fota.util.HexUtil;
import app.packet2.Command;
import app.packet2.CommandStatus;

public class CommonStage extends BaseStage {
    private byte packetType;
    private byte[] payload;

    public CommonStage(MmiStageManager manager, byte[] response, byte max) {
        super(manager);

        // Any exception while parsing, such as a frame shorter than six bytes, is logged and
        // leaves the fields at their defaults.
        try {
            hasPayload = true;
            // Byte 1 gives the packet type and bytes 4 and 5 the command id. Everything from byte
            // 6 on is copied as the payload, so a 10-byte frame yields a 4-byte payload.
            commandId = HexUtil.bytesToShort(response[5], response[4]);
            packetType = response[1];
            maxRetry = max;

            payload = new byte[response.length - 6];
            System.arraycopy(response, 6, payload, 0,  payload.length);
        } catch (Exception e) {
            logger.e(e);
        }
    }

    @Override
    public void sendRequest() {
        Command cmd = new Command(packetType, commandId, payload);
        sendQueue.offer(cmd);
        pendingCommands.put(stageName, cmd);
    }

    @Override
    public void handleResponse(int commandId, byte[] packet, byte status, int extra) {
        logger.d(stageName, "MmiStageCommon resp: " + HexUtil.toHexString(packet));
        // Replies for other command ids are ignored, and the stage stays pending.
        if (this.commandId != commandId) return;
        Command cmd = pendingCommands.get(stageName);
        cmd.setStatus(CommandStatus.Success);
        
        done = true;
        errorCode = 0;
        
        mmiManager.handleCommonNotify(packet);
    }
}
