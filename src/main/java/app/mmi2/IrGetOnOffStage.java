/*
 * Queries an on/off state with identifier 0xf2f0 under command type 0x0a00 and passes the single
 * state byte to listeners. A reply with any other shape marks the stage failed.
 */
package app.mmi2;

import app.fota.util.HexUtil;
import app.listener.MmiStageManager;
import app.packet2.Command;
import app.packet2.CommandStatus;

public class IrGetOnOffStage extends BaseStage {

    public IrGetOnOffStage(MmiStageManager stageManager) {
        super(stageManager);

        this.tag = "MmiStage_IR_GetOnOff";
        this.cmdType = 0x0a00;
        this.packetFlag = 0x5B;
        this.awaitsReply = true;
    }

    @Override
    public void queueCommand() {
        final int sdkCmdId = 0xf2f0;
        final byte[] cmdIdLE = HexUtil.shortToBytesLE((short) sdkCmdId);
        // The timeout value here is 1, where the name and key-map requests use 100.
        final byte[] timeoutLE = HexUtil.shortToBytesLE((short) 1);
        byte[] data = new byte[]{cmdIdLE[0], cmdIdLE[1], timeoutLE[0], timeoutLE[1]};
        Command cmd = new Command((byte) 0x5A, 0x0a00, data);

        commandQueue.offer(cmd);
        shakePackets.put(tag, cmd);
    }



    @Override
    public void handleResponse(int packetTag, byte[] payload, byte status, int cmdType) {
        logger.d(tag, "MmiStage_IR_GetOnOff resp packet: " + HexUtil.toHexString(payload));
        Command cmd = shakePackets.get(tag);

        boolean errorFound = false;
        byte resp = 0;
        // Only a reply of exactly 9 bytes passes. Bytes 6 and 7 must combine to 1, and byte 8
        // holds the state.
        if (payload.length == 9) {
            short cmdId = HexUtil.bytesToShort(payload[7], payload[6]);
            if (cmdId == 1) {
                resp = payload[8];
            } else {
                errorFound = true;
            }
        } else {
            errorFound = true;
        }

        // Any failed check sets success to false and status to -1 and marks the command NotSend,
        // and listeners are not notified.
        if (errorFound) {
            success = false;
            this.status = -1;
            cmd.setStatus(CommandStatus.NotSend);
        } else {
            cmd.setStatus(CommandStatus.Success);
            success = true;
            this.status = 0;
            listenerManager.notifyIrOnOff(resp);
        }
    }
}
