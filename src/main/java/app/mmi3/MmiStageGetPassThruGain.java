/*
 * Reads the pass-through gain of module 7 and reports it to the listener. The request payload is
 * the module id as a little-endian short. A reply completes the stage only if it has event id
 * 2305, a zero status at byte 8 and module id 7 in bytes 6–7; the gain then comes from bytes 9–10.
 */
package app.mmi3;

import app.packet2.Command;
import app.packet2.CommandStatus;
import app.listener2.MmiManager;
import app.fota.util.HexUtil;

/**
 * @ usage:
 * use to get pass-through gain value.
 */
public class MmiStageGetPassThruGain extends MmiStageBase {

    /**
     * Sent in the request and expected back in the reply.
     */
    final short moduleId = (short) 7;

    public MmiStageGetPassThruGain(MmiManager manager) {
        super(manager);
        this.commandId = 2305;
        this.responseType = 91;
    }

    @Override
    public void sendRequest() {

        byte[] payload;
        byte[] temp = HexUtil.shortToBytesLE(moduleId);
        payload = new byte[temp.length];
        System.arraycopy(temp, 0, payload, 0, payload.length);

        Command cmd = new Command((byte) 90, this.commandId, payload);
        // Enqueue only
        this.queue.offer(cmd);
        this.commands.put(this.stageName, cmd);
    }

    @Override
    public void onResponse(int eventId, byte[] packet, byte status, int channel) {
        logger.d(this.stageName, "MmiStageGetPassThruGain resp packet: " + HexUtil.toHexString(packet));
        Command cmd = this.commands.get(this.stageName);
        if (eventId != 2305) {
            return;
        }
        // Byte 8 is the status. A nonzero value marks the command NotSend and returns without
        // finishing the stage.
        if (packet[8] != 0) {
            cmd.setStatus(CommandStatus.NotSend);
            return;
        }
        // Byte 7 is passed first, as for the gain below. A reply for any other module is ignored
        // and the stage stays pending.
        short moduleId = HexUtil.bytesToShort(packet[7], packet[6]);
        logger.d(this.stageName, "module id = " + moduleId);
        if (moduleId != 7) {
            return;
        }
        this.done = true;
        this.result = 0;
        cmd.setStatus(CommandStatus.Success);
        // Gain from bytes 9 and 10, with byte 10 passed first.
        short GainValue = HexUtil.bytesToShort(packet[10], packet[9]);
        listener.notifyValueChanged(GainValue);
    }
}
