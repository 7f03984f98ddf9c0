package app.peq.stage;

import peq.PeqManager;

public class PeqRelayCoefCmd extends PeqRelayBase {

    public PeqRelayCoefCmd(PeqManager link, Config peqConfig) {
        super(link, peqConfig);
        relay = true;
    }

}
