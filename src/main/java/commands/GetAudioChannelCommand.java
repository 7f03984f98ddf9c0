package commands;

import app.fota4.FotaStage;
import app.role.DeviceRole2;
import app.packet2.Command;
import app.packet2.CommandStatus;
import fota.FotaManager;

public class GetAudioChannelCommand extends FotaStage {
    private byte agentId;

    public GetAudioChannelCommand(FotaManager scheduler) {
        super(scheduler);
        // The agent id is assigned twice with the same value, so removing one of the two
        // assignments changes nothing.
        this.agentId = DeviceRole2.AGENT.getId();
        this.tag = "00_GetAudioChannel";
        this.agentId = DeviceRole2.AGENT.getId();
        this.expectedCmdId = 2560;
        this.respType = 91;
    }

    @Override
    public void initCommands() {
        // These two bytes are the id that is reported back as "0xF2B5", in little-endian order.
        byte[] data = new byte[]{(byte) 0xB5, (byte) 0xF2};
        Command cmd = this.buildCommand(data);
        this.enqueue(cmd);
    }

    @Override
    public CommandStatus resolveRespStatus(int seqNum, byte[] response, byte status, int commandId) {
        this.logger.d(this.tag, "resp status: " + status);

        Command cmd = this.cmdMap.get(this.tag);
        // Responses shorter than 13 bytes still end in Success, but with audio channel -1 and no
        // cached response.
        if (response.length >= 13) {
            this.setAudioChannel(response[9]);
            // The raw response is cached only on the long path, as the agent's when relayMode is
            // off.
            this.scheduler.putDataCache("0xF2B5", response, !this.relayMode);
        } else {
            this.setAudioChannel((byte) -1);
        }

        // Success is set whatever the incoming status, and respStatus is reset to 0.
        cmd.setStatus(CommandStatus.Success);
        this.respStatus = 0;
        return cmd.getStatus();
    }

    /* Stores the reported audio channel; -1 when the response is too short. */
    protected void setAudioChannel(byte ch) {
        this.scheduler.setAgentFotaMode(ch);
    }

    /* Queues the command and registers it under this stage's tag. */
    protected void enqueue(Command input) {
        cmdQueue.offer(input);
        cmdMap.put(this.tag, input);
    }
}
