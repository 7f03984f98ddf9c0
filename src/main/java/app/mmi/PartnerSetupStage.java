/*
 * Reuses AgentSetupStage's request and reply parsing unchanged, sending it under 0x0D01 with the
 * 0x0A00 read inside.
 */
package app.mmi;

import app.mmi.listener.MmiManager;

/**
 * AgentSetupStage relayed to the partner: reads the partner's firmware info.
 */
public class PartnerSetupStage extends AgentSetupStage {

    public PartnerSetupStage(MmiManager host) {
        super(host);
        name = "MmiStageGetFwInfoRelay";
        cmdId = 0x0D01;
        rspId = 0x5D;
        baseCmdId = 0x0A00;
        baseRspId = 0x5B;
        // relay makes sendStage wrap the command and makes onResponse report as PARTNER.
        relay = true;
    }
}
