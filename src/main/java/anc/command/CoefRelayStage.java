/*
 * Queues one command that carries either an offset and a coefficient block taken from an
 * AncParamSet, or a bare 10-byte header. The constructors only override fields inherited from
 * UpdateUserTriggerCoefStage: the stage name, expected response id 0xD01 and type 0x5D, the relay
 * flag, and a coefficient source of PARTNER. sendStage builds the payload, wraps it in a
 * 0x5A/0xE14 Command and passes it through prepareCommand. It then offers the result to
 * commandQueue and stores it in pendingCommands under stageName.
 */
package anc.command;

import lorvevel.anc.AncManager;
import app.fota.util.HexUtil;
import app.role.DeviceRole2;
import app.packet2.Command;
import app.frame.AncParamSet;

public class CoefRelayStage extends UpdateUserTriggerCoefStage {

    public CoefRelayStage(AncManager manager, int triggerNum, boolean coefEnabled) {
        // The super call runs first, so the values assigned below override whatever the parent
        // constructor set for the same fields.
        super(manager, triggerNum, coefEnabled);

        this.stageName = "AncStageUpdateAncUserTriggerCoefRelay";
        this.expectRespId = 0xD01;
        this.expectRespType = 0x5D;
        this.needsRelay = true;
        this.coefSource = DeviceRole2.PARTNER;
    }
    public CoefRelayStage(AncManager manager, int triggerNum, boolean coefEnabled,AncParamSet coefProvider) {
        super(manager, triggerNum, coefEnabled,coefProvider);

        this.stageName = "AncStageUpdateAncUserTriggerCoefRelay";
        this.expectRespId = 0xD01;
        this.expectRespType = 0x5D;
        this.needsRelay = true;
        this.coefSource = DeviceRole2.PARTNER;
        // The same provider was already handed to super; it is assigned again here on this class's
        // field.
        this.coefProvider=coefProvider;
    }

    @Override
    public void sendStage() {
        if (useAnc) {
            // Layout is bytes 0..9 header, where byte 1 holds the low 8 bits of mode; then bytes
            // 10..13 take the first four bytes of the little-endian converted offset; then bytes
            // 14..201 take exactly 188 data bytes, since 10 + 4 + 188 = 202. A data array shorter
            // than 188 bytes makes arraycopy throw.
            payload = new byte[202];
            payload[0] = 0;
            payload[1] = (byte) mode;
            payload[2] = 0x11;
            payload[3] = 0x02;
            payload[4] = 0;
            payload[5] = 0;
            payload[6] = 0;
            payload[7] = 0x12;
            payload[8] = (byte) 0xc0;
            payload[9] = 0;
            // ConnectTask.agentIsRight chooses between the A and B offset/data pair; both pairs are
            // written to the same positions.
            if (ConnectTask.agentIsRight) {
                System.arraycopy(HexUtil.bytesToBytesLE(coefProvider.getOffsetA()), 0, payload, 10, 4);
                System.arraycopy(coefProvider.getDataA(), 0, payload, 14, 188);
            } else {
                System.arraycopy(HexUtil.bytesToBytesLE(coefProvider.getOffsetB()), 0, payload, 10, 4);
                System.arraycopy(coefProvider.getDataB(), 0, payload, 14, 188);
            }
        } else {
            // Without useAnc only the 10-byte header is sent. It differs from the coefficient
            // header in byte 2 (0x13 instead of 0x11), byte 3 and byte 8, which are both zero
            // here.
            payload = new byte[10];
            payload[0] = 0;
            payload[1] = (byte) mode;
            payload[2] = 0x13;
            payload[3] = 0;
            payload[4] = 0;
            payload[5] = 0;
            payload[6] = 0;
            payload[7] = 0x12;
            payload[8] = 0;
            payload[9] = 0;
        }
        Command cmd = new Command((byte) 0x5A, 0xE14, payload);
        // The command returned by prepareCommand, not the one built above, is the one queued and
        // recorded.
        cmd = prepareCommand(cmd);
        commandQueue.offer(cmd);
        pendingCommands.put(stageName, cmd);
    }
}
