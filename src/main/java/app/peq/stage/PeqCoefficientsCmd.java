/*
 * Builds the packet that sends filter coefficient blocks, one per sample rate, under command
 * 0x0E03. The payload is a zero byte, the block count as a little-endian short, two reserved zero
 * bytes, then each block's bytes back to back.
 */
package app.peq.stage;

import app.fota.util.HexUtil;
import app.packet2.Command;
import audio.SampleRate;
import app.peq.data.CoefBlock;
import peq.PeqManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PeqCoefficientsCmd extends AbstractPeqStage {

    Map<SampleRate, CoefBlock> filters;

    public PeqCoefficientsCmd(PeqManager manager, Map<SampleRate, CoefBlock> filters) {
        super(manager);
        this.filters = filters;
        this.cmdId = 0x0e03;
        this.typeId = 0x5b;
    }

    @Override
    protected Command buildPacket() {
        Command cmd = new Command((byte) 0x5a, cmdId);
        List<Byte> bytes = new ArrayList<>();
        // Leading zero byte before the count; with two blocks the header reads 00 02 00 00 00.
        bytes.add((byte) 0);
        // arg1: number of blocks
        byte[] num = HexUtil.shortToBytesLE((short) filters.size());
        // reserved: 2 bytes
        byte[] rev = {0, 0};
        for (byte b : num) {
            bytes.add(b);
        }
        for (int i = 0; i < 2; i++) {
            bytes.add(rev[i]);
        }
        // Blocks follow the map's iteration order, so the receiver sees them in whatever order the
        // supplied map yields.
        for (CoefBlock b : filters.values()) {
            byte[] arg2 = b.toBytes();
            for (byte aByte : arg2) {
                bytes.add(aByte);
            }
        }
        byte[] array = new byte[bytes.size()];
        for (int i = 0; i < bytes.size(); i++) {
            array[i] = bytes.get(i);
        }
        cmd.setPayload(array);
        return cmd;
    }
}
