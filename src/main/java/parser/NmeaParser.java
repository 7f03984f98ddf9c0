/*
 * Collects bytes into line across chunks and queues a copy each time a CR or LF ends a non-empty
 * line.
 */
package parser;

import java.io.ByteArrayOutputStream;

/**
 * Text lines: a packet ends at CR or LF, which is dropped; empty lines give no packet.
 */
public class NmeaParser extends ConfigKeys {
    private final ByteArrayOutputStream line = new ByteArrayOutputStream();

    @Override
    public boolean parseRxDataToPacket(byte[] chunk) {
        if (chunk == null) {
            return false;
        }
        for (byte b : chunk) {
            if (b == '\r' || b == '\n') {
                // A CR LF pair yields one packet, since the LF finds the line already empty.
                if (line.size() > 0) {
                    addRxPacket(line.toByteArray());
                    line.reset();
                }
            } else {
                line.write(b);
            }
        }
        return true;
    }

    @Override
    public void clearRxPackets() {
        super.clearRxPackets();
        // The unfinished line is dropped too.
        line.reset();
    }
}
