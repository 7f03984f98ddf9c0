/*
 * Requests module id 0. On a matching reply it stores byte 9 of the reply as peq.runningIndex and
 * finishes.
 */
package app.peq.stage;

import app.fota.util.HexUtil;
import app.packet2.Command;
import peq.PeqManager;

public class GetModuleIdStage extends AbstractPeqStage {

    final short moduleId = 0x0000;

    public GetModuleIdStage(PeqManager manager) {
        super(manager);
        tag = "";
        cmdId = 0x0901;
        raceType = 0x5B;
    }

    @Override
    protected Command createRequest() {
        Command command = new Command((byte) 90, cmdId);

        // The payload is moduleId as two little-endian bytes.
        byte[] mBytes = HexUtil.shortToBytesLE(moduleId);

        byte[] command_data = new byte[]{
                mBytes[0], mBytes[1]
        };

        command.setPayload(command_data);
        return command;
    }

    @Override
    protected void handlePacket(int cmdId, byte[] packet, byte status, int raceType) {
        FotaLog.d(tag, "rx packet: " + HexUtil.toHexString(packet));

        if (cmdId != 0x0901) {
            return;
        }

        if (packet.length < 9) {
            return;
        }

        // A reply with a non-zero byte 8, another command id or another module id returns without
        // setting done, so the stage stays pending.
        if (packet[8] != (byte) 0x0) {
            return;
        }

        // Bytes 6–7 are little-endian, with byte 7 as the high byte.
        short moduleId = HexUtil.bytesToShort(packet[7], packet[6]);
        FotaLog.d(tag, "module id = " + moduleId);

        if (moduleId != 0x0) {
            return;
        }

        peq.runningIndex = packet[9];
        done = true;
    }
}
