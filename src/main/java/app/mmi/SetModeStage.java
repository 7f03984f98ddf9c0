/*
 * Reuses ModeSwitchStage's reload unchanged, sending it under 0x0D01 with the 0x0A09 reload
 * inside.
 */
package app.mmi;

import app.mmi.listener.MmiManager;

/**
 * ModeSwitchStage relayed to the partner.
 */
public class SetModeStage extends ModeSwitchStage {

    public SetModeStage(MmiManager host, short nvKey) {
        super(host, nvKey);
        name = "MmiStageReloadNvRelay";
        cmdId = 0x0D01;
        rspId = 0x5D;
        baseCmdId = 0x0A09;
        baseRspId = 0x5B;
        relay = true;
    }
}
