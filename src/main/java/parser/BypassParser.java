/*
 * Queues every non-null chunk as a whole packet unchanged and returns false only for null.
 */
package parser;

/**
 * Each received chunk is one packet.
 */
public class BypassParser extends ConfigKeys {
    @Override
    public boolean parseRxDataToPacket(byte[] chunk) {
        if (chunk == null) {
            return false;
        }
        addRxPacket(chunk);
        return true;
    }
}
