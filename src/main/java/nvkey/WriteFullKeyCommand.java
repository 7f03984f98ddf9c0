/*
 * Builds a 0x5A-type command whose payload is key then data.
 */
package nvkey;

import app.fota.util.HexUtil;
import app.packet2.Command;

/**
 * Writes a whole NV key: 0x0A01 with the key (little-endian) and its data.
 */
public class WriteFullKeyCommand extends Command {

    public WriteFullKeyCommand(int key, byte[] data) {
        super((byte) 0x5A, 0x0A01);
        // The key keeps only its low 16 bits, little-endian: key 0x1234 gives 34 12 before the
        // data.
        byte[] payload = new byte[2 + data.length];
        System.arraycopy(HexUtil.shortToBytesLE((short) key), 0, payload, 0, 2);
        System.arraycopy(data, 0, payload, 2, data.length);
        setPayload(payload);
    }
}
