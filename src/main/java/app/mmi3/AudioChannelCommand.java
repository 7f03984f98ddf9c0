/*
 * Queues a fixed two-byte query built by the base class's newCommand. From a long enough reply, it
 * sets audioChannelActive and copies that flag to the manager through setApiFlag.
 */
package app.mmi3;

import app.listener2.MmiManager;
import app.role.DeviceRole2;
import app.packet2.Command;
import app.packet2.CommandStatus;

public class AudioChannelCommand extends MmiStageBase {

    private byte channelId;

    public AudioChannelCommand(MmiManager listener) {
        super(listener);
        channelId = DeviceRole2.AGENT.getId();
        this.name = "00_GetAudioChannel";
        this.channelId = DeviceRole2.AGENT.getId();
        this.respId = 0xa00;
        this.packetType = 0x5b;
    }

    @Override
    public void start() {
        byte[] payload = new byte[]{(byte) 0xb5, (byte) 0xf2};
        Command command = newCommand(payload);
        queue.offer(command);
        pending.put(name, command);
    }

    @Override
    public void handleResp(int id, byte[] msg, byte status, int type) {
        logger.d(name, "resp status: " + status);
        Command command = pending.get(name);
        // Replies shorter than 13 bytes leave audioChannelActive unchanged; otherwise byte 9 equal
        // to 0x2 makes it true.
        if (msg.length >= 13) {
            audioChannelActive = msg[9] == 0x2;
            manager.setApiFlag(audioChannelActive);
        }
        // The command is marked Success whatever the status or length.
        command.setStatus(CommandStatus.Success);
        resultCode = 0;
    }
}
