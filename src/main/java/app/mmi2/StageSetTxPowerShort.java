/*
 * Sends a 16-bit gain under command 0x0e06 as 00 0f followed by the two bytes from
 * HexUtil.shortToBytesLE. Once the response echoes the same command and action, it passes the gain
 * read back from the response to the manager.
 */
package app.mmi2;

import app.fota.util.HexUtil;
import app.listener.MmiStageManager;
import app.packet2.Command;
import app.packet2.CommandStatus;

public class StageSetTxPowerShort extends BaseStage {

    short  gain = 0;

    public StageSetTxPowerShort(MmiStageManager manager, short gain) {
        super(manager);
        this.gain= gain;
        commandId = 0x0e06;
        expectedRespCode = 0x5b;
    }

    @Override
    public void send() {
        byte[] payload = new byte[4];
        payload[0] = 0x00;
        payload[1] = 0x0F;
        byte[] gb = HexUtil.shortToBytesLE(gain);
        System.arraycopy(gb, 0, payload, 2, 2);
        Command command = new Command((byte)0x5a, commandId, payload);
        sendQueue.offer(command);
        pendingCommands.put(name, command);
    }

    @Override
    public void onResponse(int respStatus, byte[] payload, byte fragmentType, int respCode) {
        FotaLog.d(name, "MmiStageSetAncPassThruGain resp packet: " + HexUtil.toHexString(payload));
        Command command = pendingCommands.get(name);
        // A response is accepted only when respStatus equals commandId and bytes 6 and 7 are 00
        // 0f. Anything else stops the stage, resets queueIndex to -1 and marks the command
        // NotSend.
        if (respStatus != commandId || payload[6] != 0x0 || payload[7] != 0x0f) {
            running = false;
            queueIndex = -1;
            command.setStatus(CommandStatus.NotSend);
            return;
        }
        // This local gain is built from bytes 9 and 8, in that argument order, and hides the
        // field, so the manager receives the value from the response rather than the one that was
        // sent.
        short gain = HexUtil.bytesToShort(payload[9], payload[8]);
        manager.setPassThruGain(gain);
        command.setStatus(fragmentType == 0 ? CommandStatus.Success : CommandStatus.NotSend);
    }
}
