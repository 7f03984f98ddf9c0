/*
 * Sends the same packet as PeqSimpleCmd, but with the relay flag set on construction.
 */
package app.peq.stage;

import peq.PeqManager;

public class PeqSimpleRelayCmd extends PeqSimpleCmd {

    public PeqSimpleRelayCmd(PeqManager manager) {
        super(manager);
        relay = true;
    }
}
