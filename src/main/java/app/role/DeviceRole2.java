/*
 * Maps the agent, partner, both and unknown roles to one-byte ids; the int constructor argument is
 * narrowed, so UNKNOWN holds (byte) 0xFF.
 */
package app.role;

public enum DeviceRole2 {

    /** 目前 agent device. */
    AGENT((byte) 0x00),

    /** 目前 partner device. */
    PARTNER((byte) 0x01),

    /** agent 與 partner. */
    BOTH((byte) 0x02),

    /** unknown device. */
    UNKNOWN((byte) 0xFF) ;

    private final byte id;

    DeviceRole2(int id) {
        this.id = (byte) id;
    }

    public byte getId() {
        return id;
    }
}
