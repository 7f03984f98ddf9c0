/*
 * Relay versions of both LoadUiExtDataStage constructors, each under the relay tag. The
 * three-argument form passes through whether the listener is notified.
 */
package app.peq.stage;

import peq.PeqManager;

public class LoadUiExtDataRelayStage extends LoadUiExtDataStage {

    public LoadUiExtDataRelayStage(PeqManager mgr, byte[] nvKey) {
        super(mgr, nvKey);
        tag = "PeqStageLoadUiExtDataRelay";
        relay = true;
    }

    public LoadUiExtDataRelayStage(PeqManager mgr, byte[] nvKey, boolean isNotifyOnResult) {
        super(mgr, nvKey, isNotifyOnResult);
        tag = "PeqStageLoadUiExtDataRelay";
        relay = true;
    }

}
