/*
 * Switches a state on or off by sending one byte, 1 or 0, under command type 0x000a. When the
 * reply status is zero, it reports that same byte to listeners.
 */
package app.mmi2;

import app.fota.util.HexUtil;
import app.listener.MmiStageManager;
import app.packet2.Command;
import app.packet2.CommandStatus;

public class IrSetOnOffStage extends BaseStage {
    /**
     * Holds 1 for on and 0 for off, and is fixed when the stage is constructed.
     */
    byte state;

    public IrSetOnOffStage(MmiStageManager stageManager, boolean state) {
        super(stageManager);

        this.tag = "MmiStage_IR_SetOnOff";
        this.state = (byte) (state ? 1 : 0);
        this.cmdType = 0x000a;
        this.packetFlag = 0x5B;
        this.awaitsReply = true;
    }

    @Override
    public void queueCommand() {
        byte[] data = new byte[1];
        data[0] = this.state;
        Command cmd = new Command((byte) 0x5A, cmdType, data);

        commandQueue.offer(cmd);
        shakePackets.put(tag, cmd);
    }



    @Override
    public void handleResponse(int packetTag, byte[] payload, byte status, int cmdType) {
        logger.d(tag, "MmiStage_IR_SetOnOff resp packet: " + HexUtil.toHexString(payload));

        // A reply for any other command type is ignored without changing the command status.
        if (packetTag != this.cmdType) {
            return;
        }

        Command cmd = shakePackets.get(tag);

        if (status == 0) {
            // On success listeners get the requested state, not a value read back; a failure is
            // retried, then fails through the manager's stop.
            listenerManager.notifyIrOnOff(this.state);
            cmd.setStatus(CommandStatus.Success);
        } else {
            // A nonzero status marks the command NotSend, and listeners are not told.
            cmd.setStatus(CommandStatus.NotSend);
        }
    }
}
