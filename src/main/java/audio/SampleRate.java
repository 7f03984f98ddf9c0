/*
 * Maps seven sample rates to their value in Hz and to an id that is the constant's ordinal.
 */
package audio;

/**
 * The sample rates a PEQ setting is computed for. Masks of several rates set the bit of each
 * rate's ordinal, so the order of the constants is part of the stored data.
 */
public enum SampleRate {
    /**
     * Ordinals run from R8 = 0 to R96 = 6, so a mask of R441 and R48 is (1 << 3) | (1 << 4) =
     * 0x18.
     */
    R8(8000), R16(16000), R32(32000), R441(44100), R48(48000), R882(88200), R96(96000);

    private final int sampleRateValue;

    SampleRate(int sampleRateValue) {
        this.sampleRateValue = sampleRateValue;
    }

    /**
     * The rate in Hz.
     */
    public int getSampleRateValue() {
        return sampleRateValue;
    }

    /**
     * The rate's id in a coefficient block: its ordinal, the bit it has in a mask.
     */
    public int getValue() {
        return ordinal();
    }

    /**
     * The rate with the given ordinal.
     */
    public static SampleRate valueOf(int ordinal) {
        // An ordinal outside 0..6 throws ArrayIndexOutOfBoundsException.
        return values()[ordinal];
    }
}
