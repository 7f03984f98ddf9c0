package app.peq.stage;

import peq.PeqManager;

public class LoadUiExtDataRelayStage extends LoadUiExtDataStage {

    public LoadUiExtDataRelayStage(PeqManager mgr, byte[] data) {
        super(mgr, data);
        tag = "PeqStageLoadUiExtDataRelay";
        relay = true;
    }

    public LoadUiExtDataRelayStage(PeqManager mgr, byte[] data, boolean isNotifyOnResult) {
        super(mgr, data, isNotifyOnResult);
        tag = "PeqStageLoadUiExtDataRelay";
        relay = true;
    }

}
