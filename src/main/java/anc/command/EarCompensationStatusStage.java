/*
 * Queues a six-byte query under cmdId 3606 and reports three bytes from a matching reply to the
 * listener manager. The channel value 2 goes into body bytes 0 and 3, and the reply must echo it
 * at offset 10.
 */
package anc.command;

import lorvevel.anc.AncManager;

import app.packet2.Command;
import app.packet2.CommandStatus;
import app.fota.util.HexUtil;

public class EarCompensationStatusStage extends AncStage {
    private int channel = 2;
    private int expectedChannel = 2;

    public EarCompensationStatusStage(AncManager manager) {
        super(manager);
        tag = "AncStageGetEarCompensationStatus";
        cmdId = 3606;
        cmdType = 93;
    }

    @Override
    public void buildCommand() {
        byte[] body = new byte[]{
            (byte) channel,
            0x03,
            0x00,
            (byte) expectedChannel,
            0x00,
            0x01,
        };
        Command cmd = new Command((byte) 90, cmdId, body);
        queue.offer(cmd);
        pending.put(tag, cmd);
    }

    @Override
    public void onResponse(int cmdId, byte[] rsp, byte status, int packetId) {
        logger.debug(tag, "resp packet: " + HexUtil.toHexString(rsp));
        Command cmd = pending.get(tag);
        // Replies for another command id, replies under 18 bytes (the read below reaches offset
        // 17), and replies with a different channel at offset 10 are ignored without touching the
        // command's status.
        if (cmdId != this.cmdId) return;
        if (rsp.length < 18) return;
        if (rsp[10] != expectedChannel) return;
        // Only status 0 completes the stage and passes rsp[15], rsp[16] and rsp[17] on; a non-zero
        // status marks the command NotSend and leaves finished as it was.
        if (status == 0) {
            cmd.setStatus(CommandStatus.Success);
            finished = true;
            resultCode = 0;
            listenerManager.notifyEarCompensation(rsp[15], rsp[16], rsp[17]);
        } else {
            cmd.setStatus(CommandStatus.NotSend);
        }
    }
}
