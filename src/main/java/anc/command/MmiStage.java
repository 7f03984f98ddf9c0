/*
 * Contract for a command stage: start it, match and handle responses by id and type, report
 * success, and choose retry or stop on failure.
 */
package anc.command;

public interface MmiStage {
    boolean cleanup();

    void start();

    boolean isWaitingResp();

    boolean isExpectedResp(int respID, int respType, byte[] rawData);

    void handleResp(int respID, byte[] rawData, int respType);

    boolean isRespStatusSuccess();

    boolean doRetry();

    String getSimpleName();

    boolean isStopWhenFail();
}
