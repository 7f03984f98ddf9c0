/*
 * Queries the share-mode state with command 5121 and no payload. onResponse ignores other event
 * ids and reads byte 6 as a status. A nonzero status marks the command Error with result -1.
 * Otherwise byte 7 is passed to the listener as the mode.
 */
package app.mmi3;

import app.packet2.Command;
import app.packet2.CommandStatus;
import app.listener2.MmiManager;
import app.fota.util.HexUtil;

public class MmiStageGetShareMode extends MmiStageBase {
    public MmiStageGetShareMode(MmiManager manager) {
        super(manager);
        stageName = "MmiStageGetShareMode";
        commandId = 5121;
        responseType = 91;
    }

    @Override
    public void sendRequest() {
        Command cmd = new Command((byte) 90, this.commandId);
        this.queue.offer(cmd);
        this.commands.put(this.stageName, cmd);
    }

    @Override
    public void onResponse(int eventId, byte[] packet, byte status, int channel) {
        logger.d(this.stageName, "resp packet: " + HexUtil.toHexString(packet));
        if (eventId != this.commandId) {
            return;
        }
        Command cmd = this.commands.get(stageName);
        // On the error path the listener is not notified, so callers see the failure only through
        // the command status and result.
        if (packet[6] != 0) {
            logger.d(this.stageName, "status= " + HexUtil.toHexByte(packet[6]));
            cmd.setStatus(CommandStatus.Error);
            this.result = -1;
            return;
        }
        cmd.setStatus(CommandStatus.Success);
        byte shareMode = packet[7];
        listener.notifyShareModeState(shareMode);
    }
}
