/*
 * Builds a packet from 0x5A and 0x1C04 with a null payload.
 */
package app.mmi.packet;

import app.packet.Packet;

public class QueryPacket extends Packet {
    public QueryPacket() {
        super((byte)0x5A, 0x1C04, null);
    }
}
