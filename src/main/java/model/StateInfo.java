/*
 * Parses a state-query reply into one id and two raw state bytes per partition.
 */
package model;

/**
 * One partition's FOTA state in a state-query reply: [7] is the count, then per partition its id
 * and its state (2 bytes LE, e.g. 11 02 for 0x0211).
 */
public class StateInfo {
    public byte id;
    public byte[] state;

    public static StateInfo[] parse(byte[] reply) {
        int count = reply[7];
        StateInfo[] infos = new StateInfo[count];
        // Entries are 3 bytes from offset 8: the second has its id at 11 and its state at 12 and
        // 13.
        for (int i = 0, at = 8; i < count; i++, at += 3) {
            StateInfo info = new StateInfo();
            info.id = reply[at];
            info.state = new byte[]{reply[at + 1], reply[at + 2]};
            infos[i] = info;
        }
        return infos;
    }
}
