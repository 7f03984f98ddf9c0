/*
 * Holds PEQ bands and converts them to and from the UI data layout: one constructor parses that
 * layout, and getUiData writes it back in the same field order. The left gain is kept apart from
 * the bands and is reported by getRescale. getBands returns the live list, so changes made through
 * it show up in later serialisation.
 */
package peqdata;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The bands of one PEQ setting and its overall (left) gain. Its UI data, the NV record the app
 * stores beside the coefficients, holds 14 bytes per band: in use (1), type (1), then frequency,
 * bandwidth and gain as little-endian floats.
 */
public class PeqBandList {
    private static final int BAND_SIZE = 14;

    private final List<PeqBand> bands;
    private float leftGain;

    public PeqBandList(PeqBand[] bands) {
        // Copies into a new ArrayList, so later changes to the caller's array do not reach this
        // list and the list can grow.
        this.bands = new ArrayList<>(Arrays.asList(bands));
    }

    public PeqBandList(byte[] uiData) {
        // The left gain is not part of the UI data, so it stays 0 until setLeftGain is called.
        bands = new ArrayList<>();
        ByteBuffer buffer = ByteBuffer.wrap(uiData).order(ByteOrder.LITTLE_ENDIAN);
        // Only whole records are read: a trailing part shorter than 14 bytes is ignored, and empty
        // data gives no bands. Example: 30 bytes yield two bands and drop the last 2.
        while (buffer.remaining() >= BAND_SIZE) {
            byte used = buffer.get();
            byte type = buffer.get();
            // Java evaluates arguments left to right, so the three floats are read as frequency,
            // bandwidth and gain in their stored order.
            bands.add(new PeqBand(type, buffer.getFloat(), buffer.getFloat(), buffer.getFloat(), used));
        }
    }

    public List<PeqBand> getBands() {
        return bands;
    }

    public void setLeftGain(float leftGain) {
        this.leftGain = leftGain;
    }

    /**
     * The overall gain in dB that the coefficient calculator applies to the whole filter.
     */
    public float getRescale() {
        return leftGain;
    }

    public byte[] getUiData() {
        ByteBuffer buffer = ByteBuffer.allocate(bands.size() * BAND_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        for (PeqBand band : bands) {
            // The used flag is written as exactly 1 or 0, so any nonzero byte read in comes back
            // out as 1.
            buffer.put((byte) (band.isEnabled() ? 1 : 0)).put(band.getType());
            buffer.putFloat(band.getFreq()).putFloat(band.getBw()).putFloat(band.getGain());
        }
        // The buffer is sized exactly, so the backing array is the whole record with no slack.
        return buffer.array();
    }

    public String toLogString() {
        StringBuilder sb = new StringBuilder("bands:");
        for (PeqBand band : bands) {
            sb.append(" [").append(band.isEnabled() ? "on" : "off").append(" type ").append(band.getType())
                    .append(' ').append(band.getFreq()).append(" Hz Q ").append(band.getQ())
                    .append(' ').append(band.getGain()).append(" dB]");
        }
        return sb.toString();
    }
}
