/*
 * Wraps another packet inside a notify-type (0x5A) packet with id 0x0D01. The payload is the first
 * two bytes of the command header, followed by the inner packet built with flag 0x10.
 */
package app.packet;

import app.link.CommandHeader;

public class ExtendedPacket extends Packet {
    public ExtendedPacket(CommandHeader commandHeader, Packet appPacket) {
        super((byte)0x5A, 0x0D01);
        byte[] appPacketData = appPacket.buildPacket((byte)0x10);
        byte[] header = commandHeader.toByteArray();
        byte[] payload = new byte[2 + appPacketData.length];
        System.arraycopy(header, 0, payload, 0, 2);
        System.arraycopy(appPacketData, 0, payload, 2, appPacketData.length);
        setPayload(payload);
    }
}
