/*
 * Holds one requested partition and serializes it as two bytes, id then type, for a query payload.
 */
package model;

/**
 * One partition asked for in a partition query: its id (FF for the FOTA partitions) and its type
 * (0 firmware, 1 file system).
 */
public class PartitionEntry {
    private final byte id;
    private final byte type;

    public PartitionEntry(byte id, byte type) {
        this.id = id;
        this.type = type;
    }

    public byte[] toBytes() {
        return new byte[]{id, type};
    }
}
