/*
 * Declares the operations of a task that is started, matches and handles responses, and reports
 * whether it is finished, should retry or should stop on failure.
 */
package app.mmi2;

public interface MmiTask {

    void start();

    boolean isFinished();

    boolean doRetry();

    String getSimpleName();

    boolean isRespStatusSuccess();

    void handleResp(int action, byte[] data, int respCode);

    boolean isExpectedResp(int respStatus, int respCode, byte[] data);

    boolean isWaitingResp();

    boolean isStopWhenFail();
}
