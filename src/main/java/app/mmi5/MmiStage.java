/*
 * Declares what a stage exposes to whatever drives it: start and stop, retry, response matching
 * and handling, and checks on waiting, finishing and success.
 */
package app.mmi5;

public interface MmiStage {
    String getSimpleName();

    boolean isFinished();

    boolean isWaitingResp();

    boolean isStopWhenFail();

    boolean doRetry();

    void start();

    boolean isExpectedResp(int cmdFlag, int cmdType, byte[] payload);

    void handleResp(int cmdFlag,byte[] payload,int len);

    boolean isRespStatusSuccess();

    void stop();
}
