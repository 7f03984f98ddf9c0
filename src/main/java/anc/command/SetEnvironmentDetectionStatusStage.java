/*
 * Sends type 3 and an enable flag under cmdId 3607, the same id that
 * EnvironmentDetectionStatusStage uses for its query, and reports the resulting status to the
 * listener manager.
 */
package anc.command;

import lorvevel.anc.AncManager;

import app.packet2.Command;
import app.packet2.CommandStatus;
import app.fota.util.HexUtil;

public class SetEnvironmentDetectionStatusStage extends AncStage {
    private int statusType = 3;
    private int statusValue;

    public SetEnvironmentDetectionStatusStage(AncManager manager, boolean enable) {
        super(manager);
        tag = "AncStageSetEnvironmentDetectionStatus";
        cmdId = 3607;
        cmdType = 91;
        // true becomes 1 and false becomes 0; this is the second body byte.
        statusValue = enable ? 1 : 0;
    }

    @Override
    public void buildCommand() {
        byte[] body = new byte[]{
            (byte) statusType,
            (byte) statusValue,
        };
        Command cmd = new Command((byte) 90, cmdId, body);
        queue.offer(cmd);
        pending.put(tag, cmd);
    }

    @Override
    public void onResponse(int cmdId, byte[] rsp, byte status, int packetId) {
        logger.debug(tag, "resp packet: " + HexUtil.toHexString(rsp));
        Command cmd = pending.get(tag);
        // Same validation as the query stage: a wrong command id, a reply under 9 bytes, or no
        // type 3 at offset 7 fails the stage with resultCode -1.
        if (cmdId != this.cmdId || rsp.length < 9 || rsp[7] != statusType) {
            finished = false;
            resultCode = -1;
            cmd.setStatus(CommandStatus.NotSend);
            return;
        }
        // Any reply that passes the checks completes the stage, even one with a non-zero status;
        // the status only selects which value is reported below.
        cmd.setStatus(CommandStatus.Success);
        finished = true;
        resultCode = 0;
        // on success report the requested value, otherwise the value from the response
        if (status == 0) {
            listenerManager.notifyEnvironmentStatus(rsp[6], (byte) statusValue);
        } else {
            listenerManager.notifyEnvironmentStatus(rsp[6], rsp[8]);
        }
    }
}
