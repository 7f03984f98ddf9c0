/*
 * Wraps the caller's payload in a packet built from 0x5A and 0x1C06.
 */
package app.mmi.packet;

import app.packet.Packet;

public class SetConfigPacket extends Packet {
    public SetConfigPacket(byte[] payload) {
        super((byte)0x5A, (int)0x1C06, payload);
    }
}
