/*
 * Sends the same coefficient query as its parent, but with the stage flagged as relayed.
 */
package app.peq.stage;

import peq.PeqManager;

public class PeqCoefQueryRelayCmd extends PeqCoefQueryCmd {

    /**
     * CMD ID: 0x0A01
     */
    public PeqCoefQueryRelayCmd(PeqManager manager) {
        super(manager);
        relay = true;
    }

}
