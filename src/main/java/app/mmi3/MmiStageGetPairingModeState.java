/*
 * Asks whether pairing mode is on, using the same command id 11398 and channel 91 as the
 * link-history query. isExpectedResp tells the replies apart by requiring byte 7 to be 2, byte 8
 * to be 3 and byte 9 to be 0. On status 0 the command is marked Success, the stage is done, and
 * byte 10 is passed to the listener as the state.
 */
package app.mmi3;

import app.packet2.Command;
import app.packet2.CommandStatus;
import app.listener2.MmiManager;
import app.fota.util.HexUtil;

public class MmiStageGetPairingModeState extends MmiStageBase {
    final short pairingType = 3;
    final byte pairingFlag = 2;

    public MmiStageGetPairingModeState(MmiManager manager) {
        super(manager);

        stageName = "MmiStageGetPairingModeState";
        commandId = 11398;
        responseType = 91;
    }

    @Override
    public void sendRequest() {
        byte[] payload = new byte[] {
        };
        Command cmd = new Command((byte) 90, commandId, payload);
        queue.offer(cmd);
        commands.put(stageName, cmd);
    }

    @Override
    public boolean isExpectedResp(int eventId, int channel, byte[] packet) {
        if (channel == this.responseType && eventId == this.commandId) {
            if (packet.length < 9) {
                return false;
            } else if (packet[7] != pairingFlag) {
                return false;
            } else if (packet[8] == this.pairingType && packet[9] == 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onResponse(int eventId, byte[] packet, byte status, int channel) {
        logger.d(stageName, "resp packet: " + HexUtil.toHexString(packet));
        Command cmd = commands.get(stageName);
        // On a nonzero status the command becomes NotSend, done stays false and the listener is
        // not called.
        if (status == 0) {
            cmd.setStatus(CommandStatus.Success);
            done = true;
            listener.notifyPairingModeState(packet[10]);
        } else {
            cmd.setStatus(CommandStatus.NotSend);
        }
    }
}
