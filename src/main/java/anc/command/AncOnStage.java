package anc.command;

import lorvevel.anc.AncManager;

import anc.data.AncCalculator;

import app.packet2.Command;
import app.packet2.CommandStatus;

import java.io.ByteArrayOutputStream;

public class AncOnStage extends AncStage {
    private Byte mode;

    public AncOnStage(AncManager manager) {
        super(manager);
        tag = "AncStageAncOn";
        cmdId = 3590;
        cmdType = 91;
    }

    /**
     * This constructor leaves tag as set by the superclass.
     */
    public AncOnStage(AncManager manager, int mode) {
        super(manager);
        cmdId = 3590;
        cmdType = 91;
        this.mode = (byte) mode; // Set custom mode when calling
    }

    @Override
    public void buildCommand() {
        ByteArrayOutputStream inputBuffer = new ByteArrayOutputStream();
        inputBuffer.write(0x00);
        inputBuffer.write(0x0A);
        // The mode is cast to a byte, so only its low 8 bits are sent. Without a mode, the ANC
        // index is read here, once the coefficient update queued before this stage has set it.
        inputBuffer.write(mode == null ? AncCalculator.defaultAncIndex : mode);     // anc index
        inputBuffer.write(0x00);
        inputBuffer.write(0x01);

        byte[] body = inputBuffer.toByteArray();
        Command cmd = new Command((byte) 90, cmdId, body);

        queue.offer(cmd);
        pending.put(tag, cmd);
    }

    @Override
    public void onResponse(int cmdId, byte[] rsp, byte status, int packetId) {
        Command cmd = pending.get(tag);
        // A mismatched sub-code still ends the stage with result 0, but the command stays NotSend.
        if (rsp[7] != 0x0A) {
            cmd.setStatus(CommandStatus.NotSend);
            finished = true;
            resultCode = 0;
            return;
        }
        logger.debug(tag, "resp status: " + status);
        if (status == 0) {
            cmd.setStatus(CommandStatus.Success);
            finished = true;
            resultCode = 0;
            listenerManager.notifyAncStatus(status);
        } else {
            cmd.setStatus(CommandStatus.NotSend);
        }
    }
}
