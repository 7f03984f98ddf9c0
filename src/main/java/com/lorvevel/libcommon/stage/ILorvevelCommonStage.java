/*
 * Only signatures are declared, with no behavior. Replies come in as a race id, a race type and a
 * payload, both for matching in isExpectedResp and for handling in handleResp. The stage's state
 * is read through the is-queries and through the completed and total task counts.
 */
package com.lorvevel.libcommon.stage;

/**
 * One request/response stage as a stage manager drives it: start, match and handle each reply,
 * retry or stop on failure. CommonStage implements it.
 */
public interface ILorvevelCommonStage {

    boolean doRetry();

    int getCompletedTaskCount();

    String getErrorReason();

    byte getRespType();

    String getSimpleName();

    byte getStatus();

    int getTotalTaskCount();

    void handleResp(int raceId, byte[] payload, int raceType);

    boolean isCmdQueueEmpty();

    boolean isCompleted();

    boolean isErrorOccurred();

    boolean isExpectedResp(int raceId, int raceType, byte[] payload);

    boolean isRespStatusSuccess();

    boolean isRetryUpToLimit();

    boolean isStopWhenFail();

    boolean isStopped();

    boolean isWaitingResp();

    void pollCmdQueue();

    void prePoolCmdQueue();

    void start();

    void stop();
}
