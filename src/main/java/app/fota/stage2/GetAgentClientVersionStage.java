/*
 * Asks for the firmware version of one device role and hands the parsed version to helper.
 * sendRequest sends command 0x1C07 with the client type as its single payload byte and stores it
 * under the task name. onResponse marks that command NotSend on a non-zero status, or Success
 * otherwise, and then reads the payload from index 7: role byte, version length byte, and that
 * many version bytes starting at index 9.
 */
package app.fota.stage2;

import app.packet2.Command;
import app.packet2.CommandStatus;
import app.fota3.AgentCommand;
import app.role.DeviceRole2;
import app.task.BaseTask;
import fota.listener.FotaSession;

public class GetAgentClientVersionStage extends BaseTask {
    private byte clientType = DeviceRole2.AGENT.getId();

    public GetAgentClientVersionStage(  FotaSession session,byte clientType) {
        super(session);

        this.name = "00_GetAgentClientVersion";
        this.expectsReply = false;
        this.commandId = 0x1C07;
        this.clientType = clientType;

        this.moduleId = 0x5D;
        this.stage = AgentCommand.GetAgentClientVersion;
    }

    @Override
    public void sendRequest() {
        Command cmd = new Command((byte)0x5A, this.commandId, new byte[]{
                this.clientType
        });
        outbox.offer(cmd);
        commands.put(name, cmd);
    }

    @Override
    public void onResponse(int commandId, byte[] payload, byte status, int len) {
        logger.d(name, "resp status: " + status);
        Command c = commands.get(name);
        if (status != 0x00) {
           c. setStatus(CommandStatus.NotSend);
            return;
        }
        c.setStatus(CommandStatus.Success);
        //抓出 fwVersionLen 個字元 來當 firmware version
        if (payload == null || payload.length < 9) {
            return;
        }
        byte type = payload[7];
        byte fwVersionLen = payload[8];
        if (fwVersionLen == 0x00) {
            return; // 無版本資料
        }

        // Masking reads the length as unsigned, so a byte of 0x90 gives 144 instead of -112.
        int versionLen = fwVersionLen & 0xFF;
        // Rejects a length past the payload end; a 12-byte payload allows at most 3 version bytes
        // from index 9.
        if (versionLen > payload.length - 9) {
            return;
        }

        byte[] fwVersion = new byte[versionLen];
        System.arraycopy(payload, 9, fwVersion, 0, versionLen);

        // A role that is neither AGENT nor PARTNER drops the parsed version.
        if (type == DeviceRole2.AGENT.getId()){
            this.helper.setAgentVersion(fwVersion);
        } else if (type == DeviceRole2.PARTNER.getId()){
            this.helper.setPartnerVersion(fwVersion);
        }

    }

}
