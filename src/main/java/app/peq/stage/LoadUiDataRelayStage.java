package app.peq.stage;

import peq.PeqManager;

public class LoadUiDataRelayStage extends LoadUiDataStage {
    public LoadUiDataRelayStage(PeqManager manager, byte[] uiData) {
        super(manager, uiData);
        relay = true;
    }
}
