/*
 * Writes a full NV key value using a WriteFullKeyCommand built from the key and its data.
 * queueCommand raises the connection's response timeout to 5000 while the write is pending, and
 * handleResponse drops it to 1000 once a reply arrives, whatever its status.
 */
package app.mmi2;

import app.listener.MmiStageManager;
import app.packet2.Command;
import app.packet2.CommandStatus;
import nvkey.WriteFullKeyCommand;

public class NvKeyWriteFullKey extends BaseStage {
    private int key;
    private byte[] keyData;

    public NvKeyWriteFullKey(MmiStageManager stageManager, int key, byte[] keyData) {
        super(stageManager);

        setKey(key, keyData);
    }

    /**
     * Works like the three-argument constructor but also stores extraParam.
     */
    public NvKeyWriteFullKey(MmiStageManager stageManager, int key, byte[] keyData, int extraParam) {
        super(stageManager);

        setKey(key, keyData);
        this.extraParam = extraParam;
    }

    @Override
    public void queueCommand() {
        WriteFullKeyCommand packet = new WriteFullKeyCommand(this.key, keyData);

        sendPacket(packet);
        connectionHelper.setResponseTimeout(5000);
    }

    @Override
    public void handleResponse(int packetTag, byte[] payload, byte status, int cmdType) {
        logger.d(tag, "RACE_NVKEY_WRITEFULLKEY resp status: " + status);
        Command cmd = shakePackets.get(tag);
        // A zero status marks Success, and any other value marks NotSend.
        cmd.setStatus(status == 0 ? CommandStatus.Success : CommandStatus.NotSend);

        connectionHelper.setResponseTimeout(1000);
    }

    /**
     * Sets command type 0x0a01 and flag 0x5B. The relay subclass reaches this through the super
     * constructor and then overwrites both values.
     */
    void setKey(int key, byte[] keyData) {
        this.cmdType = 0x0a01;
        this.packetFlag = 0x5B;
        this.key = key;
        this.keyData = keyData;
        this.awaitsReply = true;
    }

    /**
     * Protected and overridable, so the relay variant can wrap the command before queuing it.
     */
    protected void sendPacket(Command cmd) {
        commandQueue.offer(cmd);
        shakePackets.put(tag, cmd);
    }
}
