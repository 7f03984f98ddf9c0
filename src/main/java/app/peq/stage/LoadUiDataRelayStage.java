/*
 * LoadUiDataStage with relay set; it keeps the parent's tag.
 */
package app.peq.stage;

import peq.PeqManager;

public class LoadUiDataRelayStage extends LoadUiDataStage {
    public LoadUiDataRelayStage(PeqManager manager, byte[] nvKey) {
        super(manager, nvKey);
        relay = true;
    }
}
