/*
 * Contract for a queued stage: startStage sends, isExpectedResp picks out its reply, handleResp
 * consumes it, and the other queries report waiting, retry and outcome state.
 */
package app.mmi3;

public interface CommandTask {

    String getSimpleName();

    boolean isWaitingResp();

    boolean doRetry();

    boolean isRespStatusSuccess();

    // 指令执行失败时，是否停止后续任务
    boolean isStopWhenFail();

    boolean isExpectedResp(int respId, int type, byte[] data);

    // 传输指令
    void startStage();

    // 收到回复
    void handleResp(int respId, byte[] data, int type);

}
