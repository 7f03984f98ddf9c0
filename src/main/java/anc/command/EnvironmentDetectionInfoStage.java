/*
 * Sends a one-byte request with info type 3 under cmdId 3605 and converts a matching reply into an
 * AncDeviceData that is passed to the listener manager. The mode, the two levels and the two
 * thresholds all come from offsets 8 to 16 of the reply.
 */
package anc.command;

import lorvevel.anc.AncManager;

import anc.data.AncDeviceData;

import app.packet2.Command;
import app.packet2.CommandStatus;
import app.fota.util.HexUtil;

public class EnvironmentDetectionInfoStage extends AncStage {
    private int infoType = 3;

    public EnvironmentDetectionInfoStage(AncManager manager) {
        super(manager);
        tag = "AncStageGetEnvironmentDetectionInfo";
        cmdId = 3605;
        cmdType = 91;
    }

    @Override
    public void buildCommand() {
        byte[] body = new byte[]{
            (byte) infoType,
        };
        Command cmd = new Command((byte) 90, cmdId, body);
        queue.offer(cmd);
        pending.put(tag, cmd);
    }

    @Override
    public void onResponse(int cmdId, byte[] rsp, byte status, int packetId) {
        logger.debug(tag, "resp packet: " + HexUtil.toHexString(rsp));
        Command cmd = pending.get(tag);
        // Any mismatch, whether another command id, fewer than 17 bytes or a type other than 3 at
        // offset 7, sets resultCode to -1 and marks the command NotSend.
        if (cmdId != this.cmdId || rsp.length < 17 || rsp[7] != infoType) {
            finished = false;
            resultCode = -1;
            cmd.setStatus(CommandStatus.NotSend);
            return;
        }
        // Pairs of bytes are combined with the later offset passed first. The levels are scaled by
        // 1/100, so a raw value of 250 gives 2.5.
        double left = (double) HexUtil.bytesToShort(rsp[9], rsp[8]) / 100;
        double right = (double) HexUtil.bytesToShort(rsp[11], rsp[10]) / 100;
        byte mode = rsp[12];
        // The thresholds are kept unscaled as shorts.
        short guideThreshold = HexUtil.bytesToShort(rsp[14], rsp[13]);
        short stopThreshold = HexUtil.bytesToShort(rsp[16], rsp[15]);
        AncDeviceData data = new AncDeviceData(mode, left, right, guideThreshold, stopThreshold);
        // A non-zero status discards the parsed data; only status 0 completes the stage and
        // notifies listeners.
        if (status == 0) {
            cmd.setStatus(CommandStatus.Success);
            finished = true;
            resultCode = 0;
            listenerManager.notifyEnvironmentInfo(data);
        } else {
            cmd.setStatus(CommandStatus.NotSend);
        }
    }
}
