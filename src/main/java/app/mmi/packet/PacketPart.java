/*
 * One 261-byte record: tag at byte 0, id copied from byte 1 and value from byte 5. A value longer
 * than 256 bytes makes arraycopy throw.
 */
package app.mmi.packet;

public class PacketPart {
    public byte tag;
    public byte[] id;
    public byte[] value;

    public PacketPart(byte tag, byte[] id, byte[] value) {
        this.tag = tag;
        this.id = id;
        this.value = value;
    }

    public byte[] toBytes() {
        byte[] bytes = new byte[1 + 4 + 256];
        bytes[0] = tag;
        System.arraycopy(id, 0, bytes, 1, id.length);
        System.arraycopy(value, 0, bytes, 5, value.length);
        return bytes;
    }
}
