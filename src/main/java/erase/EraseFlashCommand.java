/*
 * Packs both sides into one fixed 18-byte payload: bytes 0, 1 to 4 and 5 to 8 hold the first
 * side's storage, length and address, bytes 9, 10 to 13 and 14 to 17 the second's.
 */
package erase;

import app.packet.Packet;

/**
 * Erases one block on each earbud (0x0432): for each side its storage type, the length and the
 * address, agent side first. A side with nothing to erase has length and address zero. The reply
 * repeats both records from byte 7.
 */
public class EraseFlashCommand extends Packet {
    public EraseFlashCommand(byte firstStorage, byte[] firstLength, byte[] firstAddress,
                             byte secondStorage, byte[] secondLength, byte[] secondAddress) {
        super((byte) 0x5A, 0x0432);
        byte[] payload = new byte[18];
        payload[0] = firstStorage;
        // Only the first four bytes of each array are copied; a shorter array makes
        // System.arraycopy throw.
        System.arraycopy(firstLength, 0, payload, 1, 4);
        System.arraycopy(firstAddress, 0, payload, 5, 4);
        payload[9] = secondStorage;
        System.arraycopy(secondLength, 0, payload, 10, 4);
        System.arraycopy(secondAddress, 0, payload, 14, 4);
        setPayload(payload);
    }
}
