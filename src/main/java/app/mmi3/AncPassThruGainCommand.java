/*
 * Sends a 16-bit gain with an enable byte. When the reply matches, it passes a 16-bit value read
 * back from the reply to the listener and resolves the pending command that start stored.
 */
package app.mmi3;

import app.fota.util.HexUtil;
import app.listener2.MmiManager;
import app.packet2.Command;
import app.packet2.CommandStatus;

public class AncPassThruGainCommand extends MmiStageBase {

    short gain = 0;
    private byte enable = 1;

    public AncPassThruGainCommand(MmiManager listener, short v) {
        super(listener);
        this.gain = v;
        this.respId = 0xe06;
        this.packetType = 0x5b;
    }

    @Override
    public void start() {
        // Layout: 0, 0x0f, two gain bytes from shortToBytesLE, then enable, five bytes in all.
        byte[] params = new byte[5];
        params[0] = 0;
        params[1] = 0xf;
        System.arraycopy(HexUtil.shortToBytesLE(gain), 0, params, 2, 2); // gain
        params[4] = enable; // enable

        Command command = new Command((byte) 0x5a, respId, params);
        queue.offer(command);
        pending.put(name, command);
    }

    @Override
    public void handleResp(int id, byte[] msg, byte status, int type) {
        logger.d(name, "MmiStageSetAncPassThruGain resp packet: " + HexUtil.toHexString(msg));

        Command command = pending.get(name);
        // msg[6] and msg[7] must echo params[0] and params[1]; a wrong id or echo marks failure
        // with no listener call.
        if (id != respId || msg[6] != 0 || msg[7] != 0xf) {
            succeeded = false;
            resultCode = -1;
            command.setStatus(CommandStatus.NotSend);
            return;
        }

        // The value is read from msg[8] and msg[9], so the reply must be at least ten bytes long.
        short v = HexUtil.bytesToShort(msg[9], msg[8]);
        listener.notifyTimeoutUpdated(v);
        command.setStatus(status == 0 ? CommandStatus.Success : CommandStatus.NotSend);
    }

}
