/*
 * Declares the stage surface as plain methods, so the manager can drive a list of stages without
 * knowing their types. The skip groups are nested here as one enum, so every stage and the manager
 * share one set of constants.
 */
package app.fota4;

import java.util.LinkedList;

import app.fota3.AgentCommand;
import app.fota3.FotaStatus2;

/**
 * What fota.FotaManager needs of a stage in its queue: start and stop it, match and hand it the
 * replies, and read its progress, its result and the stages it lets the queue skip.
 */
public interface FotaStageContract {

    /**
     * The group of queued stages a completed stage lets the manager drop.
     */
    enum SkipType {
        None,
        All_stages,
        Compare_stages,
        Erase_stages,
        Program_stages,
        Client_Erase_stages,
        CompareErase_stages,
        Sinlge_StateUpdate_stages
    }

    SkipType getSkipType();

    FotaStatus2 getResponseCode();

    String getCommandName();

    LinkedList<FotaStage> getCommandsByType(SkipType type);

    AgentCommand getResponseType();

    int getCompletedTaskCount();

    int getTotalTaskCount();

    byte getRespType();

    /**
     * @return -4 when the reply is not this stage's, otherwise its status byte
     */
    byte handleResp(int cmdId, byte[] packet, int respType);

    boolean isCmdQueueEmpty();

    boolean isCompleted();

    boolean isErrorOccurred();

    /**
     * Takes its arguments in a different order from handleResp: reply type first, then command id
     * and packet.
     */
    boolean isExpectedResp(int respType, int cmdId, byte[] packet);

    boolean isRetryUpToLimit();

    boolean isStopped();

    boolean isWaitingResp();

    void prePoolCmdQueue();

    void start();

    void stop();
}
