/*
 * The contract through which the manager drives one stage: it starts the stage, routes to it only
 * the replies it accepts, checks their status, retries, and calls cleanup when a failure stops the
 * run.
 */
package app.mmi;

/**
 * One 158x stage as app.mmi.listener.MmiManager runs it: started, handed the replies it expects,
 * retried, and cleaned up when the run stops on its failure.
 */
public interface Stage {
    String getSimpleName();

    boolean isWaitingResp();

    boolean isExpectedResp(int raceId, int raceType, byte[] packet);

    void handleResp(int raceId, byte[] packet, int raceType);

    boolean isRespStatusSuccess();

    boolean doRetry();

    boolean isStopWhenFail();

    void start();

    void cleanup();
}
