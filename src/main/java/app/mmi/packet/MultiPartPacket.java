/*
 * Packs a group id, a part count and that many 261-byte parts into one packet built from 0x5A and
 * 0x0402. The payload is 2 + 261 × partCount bytes, so 3 parts give 785. The response data is
 * taken from parts[0].id.
 */
package app.mmi.packet;

import app.packet.Packet;

public class MultiPartPacket extends Packet {
    private byte groupId;
    private byte partCount;
    private PacketPart[] parts;

    public MultiPartPacket(byte groupId, byte partCount, PacketPart[] parts) {
        super((byte) 0x5A, 0x0402);
        this.groupId = groupId;
        this.partCount = partCount;
        this.parts = parts;
        byte[] payload = new byte[2 + partCount * 261];
        payload[0] = groupId;
        payload[1] = partCount;
        for (int i = 0; i < this.partCount; i++) {
            System.arraycopy(this.parts[i].toBytes(), 0, payload, 2 + i * 261, 261);
        }
        setPayload(payload);
        setResponseData(parts[0].id);
    }
}
