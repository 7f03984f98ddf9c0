/*
 * A PeqRelayBase stage for the given kind, with the relay flag forced on.
 */
package app.peq.stage;

import peq.PeqManager;

public class PeqRelayCoefCmd extends PeqRelayBase {

    public PeqRelayCoefCmd(PeqManager manager, RelayKind kind) {
        super(manager, kind);
        relay = true;
    }

}
