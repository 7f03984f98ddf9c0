/*
 * Sends the same preset query as its parent, but flags the stage as relayed.
 */
package app.peq.stage;

import peq.PeqManager;

public class PeqPresetQueryRelayCmd extends PeqPresetQueryCmd{

    /**
     * CMD ID: 0x0A01
     */
    public PeqPresetQueryRelayCmd(PeqManager manager) {
        super(manager);
        this.relay = true;
    }
}
