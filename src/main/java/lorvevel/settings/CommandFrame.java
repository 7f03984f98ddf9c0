package lorvevel.settings;

public class CommandFrame {
    public byte opcode;
    public byte[] params;    // 4 bytes
    public byte[] data;      // up to 256 bytes

    public CommandFrame(byte opcode, byte[] params, byte[] data) {
        this.opcode = opcode;
        this.params = params;
        this.data = data;
    }

    /**
     * The frame is always 261 bytes, that is 1 opcode, 4 params and 256 data. Longer params or
     * data throw from arraycopy, shorter ones leave zero bytes after them.
     */
    public byte[] toBytes() {
        // fixed-size frame: opcode at 0, params from 1, data from 5
        byte[] result = new byte[261];
        result[0] = opcode;
        System.arraycopy(params, 0, result, 1, params.length);
        System.arraycopy(data, 0, result, 5, data.length);
        return result;
    }
}
