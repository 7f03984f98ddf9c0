package app.peq.stage;

import peq.PeqManager;

public class PeqRelayCoefCmd extends PeqRelayBase {

    public PeqRelayCoefCmd(PeqManager link, RelayKind kind) {
        super(link, kind);
        relay = true;
    }

}
