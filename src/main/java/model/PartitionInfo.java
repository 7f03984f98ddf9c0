/*
 * Parses a partition-query reply into one object per partition, keeping address and size as raw
 * 4-byte little-endian slices.
 */
package model;

import java.util.Arrays;

/**
 * One partition of a partition-query reply: [7] is the count, then per partition id, type (0
 * firmware, 1 file system), slot, address (4 bytes LE) and size (4 bytes LE).
 */
public class PartitionInfo {
    public byte id;
    public byte type;
    public byte slot;
    public byte[] address;
    public byte[] size;

    public static PartitionInfo[] parse(byte[] reply) {
        // reply[7] is a signed byte, so a count of 0x80 or more is negative and the array
        // allocation throws.
        int count = reply[7];
        PartitionInfo[] infos = new PartitionInfo[count];
        // Entries are 11 bytes from offset 8: the second starts at 19, its address at 22 to 25 and
        // its size at 26 to 29.
        for (int i = 0, at = 8; i < count; i++, at += 11) {
            PartitionInfo info = new PartitionInfo();
            info.id = reply[at];
            info.type = reply[at + 1];
            info.slot = reply[at + 2];
            info.address = Arrays.copyOfRange(reply, at + 3, at + 7);
            info.size = Arrays.copyOfRange(reply, at + 7, at + 11);
            infos[i] = info;
        }
        return infos;
    }
}
