/*
 * Reads the game mode setting. The request carries module id 6 under command type 0x0901, and the
 * reply's mode byte goes to listeners once the tag, result byte and echoed module have been
 * checked.
 */
package app.mmi2;

import app.fota.util.HexUtil;
import app.listener.MmiStageManager;
import app.packet2.Command;
import app.packet2.CommandStatus;

public class GetGameMode extends BaseStage {
    public GetGameMode(MmiStageManager stageManager) {
        super(stageManager);

        cmdType =  0x0901;
        packetFlag = 0x5B;
    }

    @Override
    public void queueCommand() {
        // Module 6 selects the game mode. GetPassThruGain sends module 7 under the same command
        // type.
        byte[] cmdId = HexUtil.shortToBytesLE((short) 0x0006);
        Command cmd = new Command((byte) 0x5A, cmdType, cmdId);
        commandQueue.offer(cmd);
        shakePackets.put(tag, cmd);
    }

    @Override
    public void handleResponse(int packetTag, byte[] payload, byte status, int cmdType) {
        logger.d(tag, "MmiStageGetGameMode resp packet: " + HexUtil.toHexString(payload));

        // A reply for any other command type is ignored and leaves the command status as it was.
        if (packetTag != this.cmdType) {
            return;
        }

        // Requires a zero status at offset 8 and module 6 echoed at offset 6; the mode byte is at 9.
        if (payload.length < 10 || payload[8] != 0) {
            return;
        }

        if (payload[6] != 0x06) {
            return;
        }

        byte action = payload[9];

        Command cmd = shakePackets.get(tag);
        // The checks above read payload bytes only. The status argument just picks Success or
        // NotSend, and listeners are notified in both cases.
        cmd.setStatus(status == 0 ? CommandStatus.Success : CommandStatus.NotSend);

        listenerManager.notifyState(action);
    }
}
