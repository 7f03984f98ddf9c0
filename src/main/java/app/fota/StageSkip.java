/*
 * Groups a stage's contract into three parts: lifecycle (start, stop, isStopped); reply matching
 * and reading (isExpectedResp, backed by getRaceId and getRespType, then handleResp); and outcome
 * (task counts, error flag, status, skip type). Sending is split between prePoolCmdQueue, which
 * resends what is still waiting, and pollCmdQueue, which sends the next packet.
 */
package app.fota;

import java.util.LinkedList;

/**
 * What RaceFotaManager asks of the stage it runs: start and stop it, hand it the device's replies,
 * retry it, and read its progress, its result and the later stages it lets the run skip.
 */
public interface StageSkip {

    /**
     * The later stages a finished stage lets the manager drop; each names a list the manager
     * filled with addSkipStage.
     */
    enum SkipType {
        None,
        All_stages,
        Compare_stages,
        Erase_stages,
        Program_stages,
        CompareErase_stages,
        Client_Erase_stages,
        Sinlge_StateUpdate_stages,
        WritePartnerStateCheckIntegrity_stages
    }

    void start();

    void stop();

    boolean isStopped();

    /** True when a reply with this race id and race type is for this stage */
    boolean isExpectedResp(int raceId, byte raceType);

    /** Reads one reply; false when the stage did not take it (a repeat or another reply) */
    boolean handleResp(int raceId, byte[] data, byte raceType);

    boolean isRespStatusSuccess();

    boolean isCompleted();

    boolean isErrorOccurred();

    FotaStatus2 getStatus();

    int getCompletedTaskCount();

    int getTotalTaskCount();

    SkipType getSkipType();

    LinkedList<FotaStage> getSkipStages(SkipType skipType);

    boolean isRetryUpToLimit();

    /** Queues again every packet still waiting for its reply and sends */
    void prePoolCmdQueue();

    /** Sends the next queued packet, or the next group of them in long packet mode */
    void pollCmdQueue();

    boolean isCmdQueueEmpty();

    int getWaitingRespCount();

    byte getRespType();

    /**
     * Together with getRespType and getRaceId, this lets the caller time and match a stage's
     * replies without knowing its class.
     */
    int getRespTimeout();

    int getRaceId();
}
