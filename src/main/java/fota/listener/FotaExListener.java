/*
 * Declares the callbacks that FotaExListenerMgr invokes on each registered listener, with enum
 * values passed as their ordinal ints.
 */
package fota.listener;

// Extended UI callback
public interface FotaExListener
{
    void onEnableChanged(boolean isEnable);

    void onTransferCompleted();
    void onPrepared();
    void onFinished();
    void onProgress(int status, int progress);
    void onError(int stage, int error);
    void onStageChanged(int stage);
}
