/*
 * Reads the pass-through gain. It sends module id 7 under command type 0x0901, then forwards the
 * 16-bit gain from the reply to listeners once it has checked the tag, a zero result byte and the
 * echoed module id.
 */
package app.mmi2;

import app.fota.util.HexUtil;
import app.listener.MmiStageManager;
import app.packet2.Command;
import app.packet2.CommandStatus;

public class GetPassThruGain extends BaseStage {
    /**
     * Sent as the request data and compared against the module id echoed at bytes 6 and 7 of the
     * reply.
     */
    final short moduleId = 7;

    public GetPassThruGain(MmiStageManager stageManager) {
        super(stageManager);

        this.tag = "MmiStageGetPassThruGain";

        this.cmdType = 0x0901;
        this.packetFlag = 0x5B;
    }

    @Override
    public void queueCommand() {
        byte[] data = HexUtil.shortToBytesLE(moduleId);
        Command cmd = new Command((byte) 0x5A, cmdType, data);

        commandQueue.offer(cmd);
        shakePackets.put(tag, cmd);
    }

    @Override
    public void handleResponse(int packetTag, byte[] payload, byte status, int cmdType) {
        logger.d(tag, "resp packet: " + HexUtil.toHexString(payload));

        if (packetTag != 0x0901) {
            return;
        }

        if (payload[8] != 0) {
            return;
        }

        short resp = HexUtil.bytesToShort(payload[7], payload[6]);
        logger.d(tag, "module id = " + resp);

        // A reply for another module, such as game mode 6 on the same command type, is dropped
        // here.
        if (resp != moduleId) {
            return;
        }

        // The gain is read from bytes 9 and 10 and is reported to listeners even when the status
        // argument is nonzero.
        short gain = HexUtil.bytesToShort(payload[10], payload[9]);
        Command cmd = shakePackets.get(tag);

        if (status == 0) {
            cmd.setStatus(CommandStatus.Success);
            success = true;
            this.status = 0;

        } else {
            cmd.setStatus(CommandStatus.NotSend);
        }

        listenerManager.notifyShort(gain);
    }
}
