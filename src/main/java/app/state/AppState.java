/*
 * Each constant carries its own byte, read with getValue, so reordering the constants does not
 * change what the device is sent.
 */
package app.state;

/**
 * Whether the app is in front, in the background, or switching between the two; the FOTA start
 * command tells the device, which paces the transfer by it.
 */
public enum AppState {
    Active((byte) 0x00),
    Background((byte) 0x01),
    Adaptive((byte) 0x02);

    private final byte value;

    AppState(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }
}
