/*
 * Requests the full SDK version text with command type 0x0301 and no data bytes, then reports the
 * decoded string to listeners. The reply's status byte serves as the text length.
 */
package app.mmi2;

import app.fota.util.HexUtil;
import app.listener.MmiStageManager;
import app.packet2.Command;
import app.packet2.CommandStatus;

import java.util.Arrays;

public class GetSdkFullVersion extends BaseStage {

    public GetSdkFullVersion(MmiStageManager stageManager) {
        super(stageManager);

        this.tag = "MmiStageGetSdkFullVersion";

        this.cmdType = 0x0301;
        this.packetFlag = 0x5B;
        this.awaitsReply = true;
    }

    @Override
    public void queueCommand() {
        Command cmd = new Command((byte) 0x5A, cmdType);

        commandQueue.offer(cmd);
        shakePackets.put(tag, cmd);
    }

    @Override
    public void handleResponse(int packetTag, byte[] payload, byte status, int cmdType) {

        logger.d(tag, "MmiStageGetSdkFullVersion resp status: " + status);
        // The command is fetched under the same tag that queueCommand used, so that its status can
        // be set.
        Command cmd = shakePackets.get(tag);

        // the status byte carries the length of the version string
        if (status > 0) {
            // The text starts at offset 7 and is status bytes long, so status 12 copies bytes 7 to
            // 18. status is a signed byte, so any value above 127 is negative and takes the
            // NotSend branch.
            byte[] sdkFullVerBytes = Arrays.copyOfRange(payload, 7, 7 + status);
            String info = HexUtil.printableText(sdkFullVerBytes);
            cmd.setStatus(CommandStatus.Success);
            success = true;
            this.status = 0;

            listenerManager.notifyInfo(info);
        } else {
            cmd.setStatus(CommandStatus.NotSend);
        }
    }
}
