package app.peq.stage;

import peq.PeqManager;

public class PeqRelayCoefCmd extends PeqRelayBase {

    public PeqRelayCoefCmd(PeqManager link, RelayKind peqConfig) {
        super(link, peqConfig);
        relay = true;
    }

}
