/*
 * The callbacks PeqFlowController invokes for stage completion or error, loaded PEQ data, and
 * response timeouts.
 */
package peq;

import peqdata.PeqBandList;
import peqdata.PeqUiExtData;

public interface PeqFlowListener {
    void onActionCompleted(PeqManager.PeqStage stage);

    void onActionError(PeqManager.PeqStage stage);

    void onLoadBackupPeqSubContent();

    void onLoadPeqUiData(PeqBandList data);

    void onLoadPeqUiExtData(PeqUiExtData data);

    void onResponseTimeout(String msg);
}
