/*
 * Immutable value of one PEQ band, built by PeqBandList from stored bytes or by callers. Q is not
 * stored but is recomputed from frequency and bandwidth, and several getters are aliases of each
 * other.
 */
package peqdata;

/**
 * One band of a PEQ setting: its filter type (0 high-pass, 1 low-pass, 2 peaking, 3 low shelf,
 * 4 high shelf), centre or corner frequency in Hz, bandwidth in Hz (frequency / Q), gain in dB
 * and whether it is in use.
 */
public class PeqBand {
    private final byte type;
    private final float freq;
    private final float bw;
    private final float gain;
    private final byte used;

    public PeqBand(byte type, float freq, float bw, float gain, byte used) {
        this.type = type;
        this.freq = freq;
        this.bw = bw;
        this.gain = gain;
        this.used = used;
    }

    public boolean isEnabled() {
        // Any nonzero byte counts as in use.
        return used != 0;
    }

    public boolean isUsed() {
        return isEnabled();
    }

    public byte getType() {
        return type;
    }

    public float getFreq() {
        return freq;
    }

    public float getFrequency() {
        return freq;
    }

    public float getGain() {
        return gain;
    }

    public float getBw() {
        return bw;
    }

    /**
     * Q = frequency / bandwidth; a bandwidth stored from Q <= 0 gives Q <= 0 back.
     */
    public float getQ() {
        // Float division, so a zero bandwidth gives Infinity, or NaN with zero frequency, rather
        // than an exception. Example: 1000 Hz over a 500 Hz bandwidth gives Q 2.
        return freq / bw;
    }

    public float getQuality() {
        return getQ();
    }
}
