/*
 * Queues one command keyed by its tag with the length as its only payload; because length is a
 * short, the payload is always exactly two bytes, e.g. 300 goes out as 2C 01.
 */
package commands;

import app.fota.util.HexUtil;
import app.fota4.FotaStage;
import app.packet2.Command;
import fota.FotaManager;

/**
 * Makes room for the NV key written next (0x0A03, the key's length as 2 bytes LE); the first half
 * of an NV write, WriteDataCommand the second.
 */
public class SetLengthCommand extends FotaStage {
    private final short length;

    public SetLengthCommand(FotaManager owner, short length) {
        super(owner);
        tag = "00_ReclaimNvkey";
        expectedCmdId = 2563;
        respType = 91;
        this.length = length;
    }

    @Override
    public void initCommands() {
        enqueue(new Command((byte) 90, 2563, HexUtil.shortToBytesLE(length)));
    }

    protected void enqueue(Command command) {
        cmdQueue.offer(command);
        cmdMap.put(tag, command);
    }
}
