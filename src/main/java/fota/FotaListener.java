/*
 * Callback contract for clients of FotaListenerManager, which invokes each method when the
 * matching notify call fires; errors arrive as ordinal ints plus a readable message.
 */
package fota;

import app.fota3.DualFotaInfo;
import app.fota3.FotaAction;
import app.fota3.FotaPartitionInfo;
import app.fota3.FotaStep;
import app.role.DeviceRole2;

public interface FotaListener {
    void onStateChanged(FotaPartitionInfo stateInfo);

    void onInfo(String info);

    void onWarning(String info);

    /**
     * FotaListenerManager.setBatteryLevel passes the earbud's role and its battery level here.
     */
    void onData(byte data, int len);

    void onMessage(String message);

    /**
     * failStageEnum is an AgentCommand ordinal and error is a FotaStatus2 ordinal, as sent by
     * FotaListenerManager.
     */
    void onError(int failStageEnum, int error, String message);

    void onAction(FotaAction action);

    void onSingleAction(FotaStep fotaStep);

    void onEvent(DeviceRole2 device, String event);

    void onResult(DualFotaInfo dualFotaInfo);

    void onBusyChanged(boolean isBusy);
}
