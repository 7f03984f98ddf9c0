/*
 * Queues a two-byte query (type 3, value 2) under cmdId 3607 and reports two bytes of a matching
 * reply. Unlike the info stages, any reply that passes the checks counts as success, whatever its
 * status byte.
 */
package anc.command;

import lorvevel.anc.AncManager;

import app.packet2.Command;
import app.packet2.CommandStatus;
import app.fota.util.HexUtil;

public class EnvironmentDetectionStatusStage extends AncStage {
    private int statusType = 3;
    private int statusValue = 2;

    public EnvironmentDetectionStatusStage(AncManager manager) {
        super(manager);
        tag = "AncStageGetEnvironmentDetectionStatus";
        cmdId = 3607;
        cmdType = 91;
    }

    @Override
    public void buildCommand() {
        byte[] body = new byte[]{
            (byte) statusType,
            (byte) statusValue
        };
        Command cmd = new Command((byte) 90, cmdId, body);
        queue.offer(cmd);
        pending.put(tag, cmd);
    }

    @Override
    public void onResponse(int cmdId, byte[] rsp, byte status, int packetId) {
        logger.debug(tag, "resp packet: " + HexUtil.toHexString(rsp));
        Command cmd = pending.get(tag);
        // Replies for another command, replies under 9 bytes, and replies without type 3 at offset
        // 7 fail the stage with resultCode -1.
        if (cmdId != this.cmdId || rsp.length < 9 || rsp[7] != statusType) {
            finished = false;
            resultCode = -1;
            cmd.setStatus(CommandStatus.NotSend);
            return;
        }
        cmd.setStatus(CommandStatus.Success);
        finished = true;
        resultCode = 0;
        // Passes rsp[6] and rsp[8] on; reading offset 8 relies on the 9-byte minimum checked
        // above.
        listenerManager.notifyEnvironmentStatus(rsp[6], rsp[8]);
    }
}
