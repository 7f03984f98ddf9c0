/*
 * Sends the parent's name packet built with inner id 0xa01 and wrapped by relayCommand, while
 * waiting for reply 0xd01 of type 0x5d. relay makes the parent report the PARTNER role.
 */
package app.mmi3;

import app.listener2.MmiManager;
import app.packet2.Command;

public class DeviceNameRelayCommand extends DeviceNameCommand {

    public DeviceNameRelayCommand(MmiManager listener, String name) throws Exception {
        super(listener, name);
        respId = 0xd01;
        packetType = 0x5d;

        relayRespId = 0xa01;
        relayPacketType = 0x5b;

        relay = true;
    }

    @Override
    public void sendPacket(byte[] packet) {
        Command command = new Command((byte) 0x5a, relayRespId, packet);
        command = relayCommand(command);
        queue.offer(command);
        pending.put(name, command);
    }
}
