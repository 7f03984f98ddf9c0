/*
 * Builds a packet from 0x5A and 0x1C0A with a null payload.
 */
package app.mmi.packet;

import app.packet.Packet;

public class ResetPacket extends Packet {
    public ResetPacket() {
        super((byte)0x5A, 0x1C0A, null);
    }
}
