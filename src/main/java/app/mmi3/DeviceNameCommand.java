/*
 * Checks that a device name is at most 30 bytes of UTF-8 and sends it behind a two-byte header. It
 * reports the reply status to the listener tagged with the agent or partner role. Subclasses
 * override sendPacket to change how the packet is wrapped.
 */
package app.mmi3;

import app.listener2.MmiManager;
import app.role.DeviceRole2;
import app.packet2.Command;
import app.packet2.CommandStatus;
import java.nio.charset.StandardCharsets;

public class DeviceNameCommand extends MmiStageBase {

    protected String deviceName;
    private byte[] nameBytes;

    public DeviceNameCommand(MmiManager listener, String name) throws Exception {
        super(listener);
        this.deviceName = name;
        this.nameBytes = deviceName.getBytes(StandardCharsets.UTF_8);
        // The limit counts bytes, not characters: ten three-byte UTF-8 characters (30 bytes) pass,
        // eleven (33 bytes) throw.
        if (nameBytes == null || nameBytes.length > 30) {
            throw new Exception("invalid device name");
        }
        this.respId = 0xa01;
        this.packetType = 0x5b;
    }

    @Override
    public void start() {
        // Two header bytes, 0x03 and 0xf2, precede the name, so a 5-byte name makes a 7-byte
        // packet.
        byte[] packet = new byte[2 + nameBytes.length];
        packet[0] = 0x03;
        packet[1] = (byte) 0xf2;
        System.arraycopy(nameBytes, 0, packet, 2, nameBytes.length);
        sendPacket(packet);
    }

    @Override
    public void handleResp(int id, byte[] msg, byte status, int type) {
        logger.d(name, (relay ? "Relay" : "") + " resp status: " + status);
        // relay picks the PARTNER role; the listener hears every status before the command status
        // is set.
        DeviceRole2 role = relay ? DeviceRole2.PARTNER : DeviceRole2.AGENT;
        listener.notifyStatusFlag(role.getId(), status);
        Command command = pending.get(name);
        command.setStatus(status == 0 ? CommandStatus.Success : CommandStatus.NotSend);
    }

    protected void sendPacket(byte[] packet) {
        Command command = new Command((byte) 0x5a, respId, packet);
        queue.offer(command);
        pending.put(name, command);
    }
}
