/*
 * Prepends leftover bytes from earlier calls to each chunk, cuts every complete frame into the rx
 * queue and keeps the tail for the next call.
 */
package parser;

import java.io.ByteArrayOutputStream;

/**
 * RACE frames behind an H4-style indicator byte: 0x05 (0x15 with the 0x10 flag), type, length
 * LE16, then length bytes (the id and the payload). Chunks are joined until a frame is whole;
 * bytes before an indicator are skipped.
 */
public class H4Parser extends ConfigKeys {
    private byte[] buffer = new byte[0];

    @Override
    public boolean parseRxDataToPacket(byte[] chunk) {
        if (chunk == null) {
            return false;
        }
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        joined.write(buffer, 0, buffer.length);
        joined.write(chunk, 0, chunk.length);
        byte[] data = joined.toByteArray();

        int start = 0;
        while (start < data.length) {
            if (data[start] != 0x05 && data[start] != 0x15) {
                start++;
                continue;
            }
            // Fewer than 4 bytes cannot give the length yet, so the rest waits in buffer.
            if (data.length - start < 4) {
                break;
            }
            // Frame size is the 4 header bytes plus the LE16 at offsets 2 and 3: 05 5B 06 00 gives
            // 10.
            int frameLength = 4 + ((data[start + 2] & 0xFF) | ((data[start + 3] & 0xFF) << 8));
            if (data.length - start < frameLength) {
                break;
            }
            byte[] frame = new byte[frameLength];
            System.arraycopy(data, start, frame, 0, frameLength);
            addRxPacket(frame);
            start += frameLength;
        }
        // Skipped bytes are gone; only the unfinished frame from start on is kept.
        buffer = new byte[data.length - start];
        System.arraycopy(data, start, buffer, 0, buffer.length);
        return true;
    }

    @Override
    public void clearRxPackets() {
        // Also drops the partial frame so the next chunk starts fresh.
        super.clearRxPackets();
        buffer = new byte[0];
    }
}
