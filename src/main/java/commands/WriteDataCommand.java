/*
 * Builds the payload by hand: two id bytes, then the data copied whole, so key 0x1234 with data
 * {7} goes out as 34 12 07.
 */
package commands;

import app.fota.util.HexUtil;
import app.fota4.FotaStage;
import app.packet2.Command;
import fota.FotaManager;

/**
 * Writes a whole NV key (0x0A01): its id as 2 bytes LE, then its data.
 */
public class WriteDataCommand extends FotaStage {
    private final int nvId;
    private final byte[] data;

    public WriteDataCommand(FotaManager owner, int nvId, byte[] data) {
        super(owner);
        tag = "00_WriteNvkey";
        expectedCmdId = 2561;
        respType = 91;
        this.nvId = nvId;
        this.data = data;
    }

    @Override
    public void initCommands() {
        // Empty data gives a two-byte payload; null data throws NullPointerException here; nvId
        // keeps only its low 16 bits.
        byte[] payload = new byte[2 + data.length];
        System.arraycopy(HexUtil.shortToBytesLE((short) nvId), 0, payload, 0, 2);
        System.arraycopy(data, 0, payload, 2, data.length);
        enqueue(new Command((byte) 90, 2561, payload));
    }

    protected void enqueue(Command command) {
        cmdQueue.offer(command);
        cmdMap.put(tag, command);
    }
}
