/*
 * Reuses ShareModeOnStage's key-map read unchanged, sending it under 0x0D01 with the 0x0A00 read
 * inside, so the gestures are parsed and reported for the partner.
 */
package app.mmi;

import app.mmi.listener.MmiManager;

/**
 * ShareModeOnStage relayed to the partner: reads the partner's key map.
 */
public class ShareModeStopStage extends ShareModeOnStage {

    public ShareModeStopStage(MmiManager host) {
        super(host);
        name = "MmiStageGetKeyMapRelay";
        cmdId = 0x0D01;
        rspId = 0x5D;
        baseCmdId = 0x0A00;
        baseRspId = 0x5B;
        relay = true;
    }
}
