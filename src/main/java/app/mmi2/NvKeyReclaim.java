/*
 * Sends a reclaim request for one NV key. The key id is encoded as two bytes and carried as the
 * payload of a 0x0a03 command, and the reply status marks that command Success or NotSend. Field
 * setup sits in setNvKey and queuing sits in sendPacket, so a subclass can change either without
 * touching queueCommand.
 */
package app.mmi2;

import app.fota.util.HexUtil;
import app.listener.MmiStageManager;
import app.packet2.Command;
import app.packet2.CommandStatus;

public class NvKeyReclaim extends BaseStage {
    private short nvKey;

    public NvKeyReclaim(MmiStageManager stageManager, short key) {
        super(stageManager);

        setNvKey(key);
    }

    @Override
    public void queueCommand() {
        byte[] keyId = HexUtil.shortToBytesLE(this.nvKey);
        // The type is fixed at 0x0a03 rather than read from cmdType, so the relay subclass still
        // wraps a 0x0a03 request.
        Command cmd = new Command((byte) 0x5A, 0x0a03);
        cmd.setPayload(keyId);

        sendPacket(cmd);
    }

    @Override
    public void handleResponse(int packetTag, byte[] payload, byte status, int cmdType) {
        logger.d(tag, "RACE_NVKEY_RECLAIM resp status: " + status);
        Command cmd = shakePackets.get(tag);

        // a zero status is treated as success here
        if (status == 0) {
            cmd.setStatus(CommandStatus.Success);
            this.status = 0;
        } else {
            cmd.setStatus(CommandStatus.NotSend);
        }
    }

    void setNvKey(short key) {
        this.cmdType = 0x0a03;
        this.packetFlag = 0x5B;

        this.nvKey = key;
        this.awaitsReply = true;
    }

    /**
     * Queues the command and files it under tag, which is where handleResponse looks it up.
     */
    protected void sendPacket(Command cmd) {
        commandQueue.offer(cmd);
        shakePackets.put(tag, cmd);
    }
}
