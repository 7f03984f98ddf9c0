/*
 * The contract a stage runner uses to prepare a stage, feed it packets, and poll its readiness,
 * completion, retries and response wait.
 */
package app.peq.stage;

public interface PeqStage {
    boolean isReady();

    boolean isCompleted();

    void prepare();

    String getSimpleName();

    void onPacket(int cmdId, byte[] packet, int raceType);

    boolean doRetry();

    boolean isWaitingResp();
}
