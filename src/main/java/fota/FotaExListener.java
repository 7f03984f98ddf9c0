/*
 * Callbacks for update progress: per-role steps, busy state, transfer end, reboot, completion and
 * errors.
 */
package fota;

public interface FotaExListener {
    void onStep(int deviceRole,int step);
    void onBusyChanged(boolean isBusy);
    void onTransferCompleted();
    void onRebooted();
    void onCompleted();
    void onError(int stage, int errorEnum);
}
