/*
 * Relayed form of the UI ext-data stage, with a separate log tag so its traffic can be told apart.
 */
package app.peq.stage;

import peq.PeqManager;

public class PeqStageSaveRelayCmd extends PeqStageSaveCmd {

    /**
     * CMD ID: 0x0A01
     */
    public PeqStageSaveRelayCmd(PeqManager manager) {
        super(manager);
        tag = "PeqStageSaveUiExtDataRelay";
        relay = true;
    }
}
