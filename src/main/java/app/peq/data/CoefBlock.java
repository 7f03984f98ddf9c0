/*
 * Serializes one sample rate's coefficient block into the byte layout a PEQ payload uses.
 */
package app.peq.data;

import app.fota.util.HexUtil;

/**
 * The coefficients of one sample rate, as a PEQ payload carries them: the rate's id (LE16), the
 * number of biquads (LE16), then the calculator's coefficient bytes.
 */
public class CoefBlock {
    private final int rateValue;
    private final short coefCount;
    private final byte[] coefBytes;

    public CoefBlock(int rateValue, short coefCount, byte[] coefBytes) {
        this.rateValue = rateValue;
        this.coefCount = coefCount;
        this.coefBytes = coefBytes;
    }

    public byte[] toBytes() {
        byte[] bytes = new byte[4 + coefBytes.length];
        // The rate id is cast to 16 bits, so only its low two bytes are kept; rate id 3 becomes 03
        // 00.
        System.arraycopy(HexUtil.shortToBytesLE((short) rateValue), 0, bytes, 0, 2);
        System.arraycopy(HexUtil.shortToBytesLE(coefCount), 0, bytes, 2, 2);
        // The coefficient bytes follow unchanged, so with 20 of them the block is 24 bytes long.
        System.arraycopy(coefBytes, 0, bytes, 4, coefBytes.length);
        return bytes;
    }
}
