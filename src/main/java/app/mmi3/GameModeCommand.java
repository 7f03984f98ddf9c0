/*
 * Queues a two-byte switch request whose first byte encodes on or off. On a matching reply with
 * status 0, it tells the listener the requested setting took effect.
 */
package app.mmi3;

import app.fota.util.HexUtil;
import app.listener2.MmiManager;
import app.packet2.Command;
import app.packet2.CommandStatus;
import java.io.ByteArrayOutputStream;

public class GameModeCommand extends MmiStageBase {

    boolean gameModeOn;

    public GameModeCommand(MmiManager listener, boolean b) {
        super(listener);
        this.name = "SetGameMode";
        this.gameModeOn = b;
        this.respId = 0x1101;
        this.packetType = 0x5b;
    }

    @Override
    public void start() {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // 164 requests on and 165 off; the second byte is 0.
        output.write(gameModeOn ? 164 : 165);
        output.write(0);
        byte[] payload = output.toByteArray();
        Command command = new Command((byte) 0x5a, respId, payload);
        queue.offer(command);
        pending.put(name, command);
    }

    @Override
    public void handleResp(int id, byte[] msg, byte status, int type) {
        logger.d(name, "MmiStageGetGameMode resp packet: " + HexUtil.toHexString(msg));
        // Replies with another id are ignored and leave the command status unchanged.
        if (id != respId) {
            return;
        }

        Command command = pending.get(name);
        if (status == 0) {
            // The listener gets the value that was sent, not a value read from the reply.
            listener.notifySwitchChanged(gameModeOn);
            command.setStatus(CommandStatus.Success);
        } else {
            // A refusal is retried, then fails through the manager's stop.
            command.setStatus(CommandStatus.Error);
        }
    }
}
