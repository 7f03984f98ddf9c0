/*
 * Builds a command under cmdId 3604. With useAnc it carries an ANC index and 188 coefficient bytes
 * from an AncParamSet; without it, only a 10-byte header. On a status-0 reply whose byte 7 echoes
 * the mode, it stores reply byte 8 in AncCalculator's static defaultAncIndex and
 * defaultFilterCode, where other stages read them. The inherited usePrimaryCoef flag chooses the
 * primary or secondary half of the parameter set.
 */
package anc.command;

import lorvevel.anc.AncManager;

import anc.data.AncCalculator;
import app.frame.AncParamSet;

import app.packet2.Command;
import app.packet2.CommandStatus;
import app.fota.util.HexUtil;
import app.role.DeviceRole2;

public class UpdateUserTriggerCoefStage extends AncStage {
    /**
     * Set to 0x02 by both constructors; written into payload byte 1 and compared with reply byte
     * 7.
     */
    protected byte mode;
    DeviceRole2 coefSource;
    boolean useAnc;
    /**
     * Only the four-argument constructor sets this. buildCommand reads it when useAnc is true, so
     * that path needs a non-null paramSet.
     */
    AncParamSet paramSet;
    /**
     * Rebuilt on every buildCommand call and handed to the Command.
     */
    byte[] payload;

    public UpdateUserTriggerCoefStage(AncManager manager, int coefIndex, boolean useAnc) {
        super(manager);
        tag = "AncStageUpdateAncUserTriggerCoef";
        cmdId = 3604;
        cmdType = 91;
        mode = 0x02;
        this.coefIndex = coefIndex;
        this.coefSource = DeviceRole2.AGENT;
        this.useAnc = useAnc;
    }

    public UpdateUserTriggerCoefStage(AncManager manager, int coefIndex, boolean useAnc, AncParamSet paramSet) {
        super(manager);
        tag = "AncStageUpdateAncUserTriggerCoef";
        cmdId = 3604;
        cmdType = 91;
        mode = 0x02;
        this.coefIndex = coefIndex;
        this.coefSource = DeviceRole2.AGENT;
        this.useAnc = useAnc;
        this.paramSet = paramSet;
    }


    @Override
    public void buildCommand() {
        if (useAnc) {
            // 10-byte header, then a 4-byte index and 188 bytes of coefficients
            payload = new byte[6 + 4 + 192];
            payload[0] = 0x00;
            payload[1] = this.mode;
            // Byte 2 is 0x11 in the coefficient layout and 0x13 in the header-only layout; byte 7
            // is 18 in both.
            payload[2] = 0x11;
            payload[3] = 0x02;
            payload[4] = 0x00;
            payload[5] = 0x00;
            payload[6] = 0x00;
            payload[7] = 18;
            //coef length
            payload[8] = (byte) (192 & 0xFF);
            payload[9] = 0;
            // the agent takes the primary (first) coefficients
            if (usePrimaryCoef) {
                // anc index
                byte[] ancIndex = HexUtil.intToBytesLE(paramSet.getPrimaryIndex());
                // The first 4 bytes of the encoded index go to offsets 10 through 13.
                System.arraycopy(ancIndex, 0, payload, 10, 4);
                // anc coef
                byte[] ancCoef = paramSet.getPrimaryData();
                // Copies 188 bytes into offsets 14 to 201, the end of the array; getPrimaryData
                // must return at least 188 bytes or arraycopy throws.
                System.arraycopy(ancCoef, 0, payload, 14, 188);
            } else {
                // anc index
                byte[] ancIndex = HexUtil.intToBytesLE(paramSet.getSecondaryIndex());
                System.arraycopy(ancIndex, 0, payload, 10, 4);
                // anc coef
                byte[] ancCoef = paramSet.getSecondaryData();
                // The same 188-byte minimum applies to the secondary data.
                System.arraycopy(ancCoef, 0, payload, 14, 188);
            }
        } else {
            // header only, no coefficients
            payload = new byte[6 + 4];
            payload[0] = 0x00;
            payload[1] = this.mode;
            payload[2] = 0x13;
            payload[3] = 0x00;
            payload[4] = 0x00;
            payload[5] = 0x00;
            payload[6] = 0x00;
            payload[7] = 18;
            //coef length
            payload[8] = 0;
            payload[9] = 0;

        }
        Command cmd = new Command((byte) 90, cmdId, payload);
        queue.offer(cmd);
        pending.put(tag, cmd);
    }

    @Override
    public void onResponse(int cmdId, byte[] rsp, byte status, int packetId) {
        logger.debug(tag, "resp status: " + status);
        Command cmd = pending.get(tag);
        // A non-zero status marks the command NotSend without reading rsp.
        if (status != 0) {
            cmd.setStatus(CommandStatus.NotSend);
            return;
        }
        byte respMode = rsp[7];
        logger.debug(tag, "mode = " + respMode);
        // A reply for another mode is logged and ignored, and the command keeps its status.
        if (respMode != mode) {
            logger.debug(tag, "expected mode = " + mode);
            return;
        }
        // Updates the shared default, which AncOnStage (default constructor) reads when it builds its command.
        AncCalculator.defaultAncIndex = rsp[8];// store the ANC index from the response
        // Both statics take the same reply byte, so after each accepted update the filter code
        // equals the ANC index.
        AncCalculator.defaultFilterCode = rsp[8];
        resultCode = 0;
        cmd.setStatus(CommandStatus.Success);
    }
}
