package peq;

import peqdata.PeqBandList;
import peqdata.PeqUiExtData;

/**
 * Every registered listener receives each notify call made on PeqFlowController.
 */
public interface PeqFlowListener {
    void onSettings(PeqManager.PeqStage stage);

    void onParams(PeqManager.PeqStage stage);

    void onReset();

    void onStatus(PeqBandList data);

    void onData(PeqUiExtData data);

    void onMessage(String msg);
}
