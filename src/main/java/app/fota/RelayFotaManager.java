/*
 * Extends FotaManager for a dual target updated without a role switch. The dual query covers only
 * role 0, and StartFota passes the relay file or bytes as a second image. Where FotaManager would
 * switch roles, a new thread queues a second series of stages: state writes, program diff, relay
 * and integrity checks, and partition. Commit starts its two stages directly. Program-diff stages
 * get their own progress range, and only dual actions report progress.
 */
package app.fota;

import android.os.Handler;

import app.manager.DeviceManager;
import app.fota.action.DualAction;
import app.fota.FotaStage;
import app.fota.StageSkip;
import app.fota.stage.CheckIntegrityRelayStage;
import app.fota.stage.CheckIntegrityStage;
import app.fota.stage.WriteStateStage;
import app.fota.tws.EraseFlashStage;
import app.fota.tws.QueryRecipientStage;
import app.fota.tws.RecipientStage;
import app.fota.tws.TwsCommitStage;
import app.fota.tws.TwsFinishStage;
import app.fota.tws.TwsPartitionStage;
import app.fota.tws.TwsProgramDiffStage;
import app.fota.tws.TwsWriteFlashStage;
import app.packet.Packet;
import app.role.DeviceRole2;
import transport.Transport;

import java.io.File;

public class RelayFotaManager extends FotaManager {
    /**
     * Second image, passed alongside filePath when StartFota runs; setFilePaths sets it.
     */
    protected String relayFilePath = "";
    protected byte[] relayBinaryData = null;

    public RelayFotaManager(DeviceManager manager, Transport info) {
        super(manager, info);
        // logTag is static, so this assignment changes the tag used by every FotaManager instance.
        logTag = "AirohaFotaMgr1568Relay";
    }

    @Override
    protected void notifyStageProgress(DeviceRole2 role, StageSkip stageSkip, int currentStage, int totalStage) {
        ProgressRange range = getProgressRange(stageSkip);
        int baseProgress = range.base;
        if (baseProgress < 0) {
            return;
        }
        int newProgress;
        if (stageSkip instanceof EraseFlashStage) {
            newProgress = (int) ((float) baseProgress + (float) (currentStage + FotaStage.eraseCount - totalStage) / FotaStage.eraseCount * range.scale);
        } else if (stageSkip instanceof TwsWriteFlashStage) {
            newProgress = (int) ((float) baseProgress + (float) (currentStage + FotaStage.writeCount - totalStage) / FotaStage.writeCount * range.scale);
        } else if (stageSkip instanceof TwsProgramDiffStage) {
            newProgress = (int) ((float) baseProgress + (float) (currentStage + FotaStage.programDiffCount - totalStage) / FotaStage.programDiffCount * range.scale);
        } else {
            newProgress = (int) ((float) baseProgress + (float) currentStage / (float) totalStage * range.scale);
        }
        logger.d(logTag, "state = over-all progress: " + newProgress + "; " + stageSkip.getClass().getSimpleName());
        // Single-device actions never report progress in this class.
        if (actingDualAction == DualAction.StartFota || actingDualAction == DualAction.TwsCommit) {
            for (FotaListener listener : listeners2) {
                if (listener != null) {
                    listener.onProgress(newProgress, role);
                }
            }
        }
    }

    @Override
    protected ProgressRange getProgressRange(StageSkip stageSkip) {
        // Program-diff stages span 0-99, leaving the last point to the integrity check as in
        // FotaManager.
        if (stageSkip instanceof TwsProgramDiffStage) {
            return new ProgressRange(0, 99);
        } else {
            return super.getProgressRange(stageSkip);
        }
    }

    @Override
    protected void notifyDualAction(DualAction action) {
        logger.d(logTag, "function = notifyDualAction()");
        logger.d(logTag, "state = actionEnum: " + action);
        logger.d(logTag, "state = mActingDualAction: " + actingDualAction);
        logger.d(logTag, "state = mIsDoingCommit: " + doingCommit);
        if (DualAction.StartFota == actingDualAction && DualAction.StartFota == action) {
            return;
        }
        if (doingCommit && DualAction.TwsCommit == actingDualAction) {
            fotaRunning = false;
            doingCommit = false;
            filePath = null;
            binaryData = null;
            actingDualAction = DualAction.UNKNOWN;
            logger.d(logTag, "state = mActingDualAction: " + actingDualAction);
            if (agentQueryState == 0x0101 && partnerQueryState == 0x0101) {
                notifyCommitDone();
            } else {
                notifyError(FotaStatus2.COMMIT_FAIL);
            }
            return;
        }
        actingDualAction = action;
        if (!retryEnabled) {
            logger.d(logTag, "error: mIsFlashOperationAllowed: " + retryEnabled);
            return;
        }
        Handler handler = new Handler(host.getContext().getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (DualAction.StartFota == action) {
                    if (filePath != null) {
                        // The relay image goes to the second slot that FotaManager leaves null.
                        startDualFotaFromFiles(filePath, relayFilePath, dualConfig, blockSize);
                    } else if (binaryData != null) {
                        startDualFotaFromBytes(binaryData, relayBinaryData, dualConfig, blockSize);
                    } else {
                        logger.d(logTag, "state = Both mFilePath and mBinayFile are null!");
                    }
                }
                if (DualAction.TwsCommit == action) {
                    startPingTimerTask();
                    for (FotaListener listener : listeners2) {
                        if (listener != null) {
                            listener.onProgress(100, DeviceRole2.PARTNER);
                        }
                    }
                    for (FotaListener listener : listeners2) {
                        if (listener != null) {
                            listener.onQueryComplete();
                        }
                    }
                }
                if (DualAction.RoleSwitch == action) {
                    startRoleSwitch();
                }
            }
        }, 1000);
    }

    @Override
    public void requestDualFotaInfo() {
        deviceCancelled = false;
        logger.d(logTag, "function = queryDualFotaInfo");
        renewStageQueue();
        Packet.setDebugEnabled(false);
        // Only role 0 is queried before TwsFinishStage.
        stagesQueue.offer(new RecipientStage(this, (byte) 0x0));
        stagesQueue.offer(new QueryRecipientStage(this, (byte) 0x0));
        stagesQueue.offer(new TwsFinishStage(this));
        startStageQueue();
    }

    public void setFilePaths(String mainPath, String relayPath) {
        filePath = mainPath;
        relayFilePath = relayPath;
        // Paths are stored before they are checked, so after an IllegalArgumentException the
        // fields hold the rejected paths; a null path skips its check.
        if (filePath != null && !new File(filePath).exists()) {
            throw new IllegalArgumentException("file(filePath) not found");
        }

        if (relayFilePath != null && !new File(relayFilePath).exists()) {
            throw new IllegalArgumentException("file(relayFilePath) not found");
        }
    }

    private void doRelayFota() {
        logger.d(logTag, "function = doRelayFOTA Ver:3.2.1.2022111518");
        logger.d(logTag, "state = relayFilePath:" + relayFilePath);
        renewStageQueue();
        // Marking StartFota keeps progress reported during these stages and makes a repeated
        // StartFota be ignored.
        actingDualAction = DualAction.StartFota;
        defaultDevice = DeviceRole2.PARTNER;
        WriteStateStage writeStage1 = new WriteStateStage(this, 0x0310);
        TwsProgramDiffStage programDiff = new TwsProgramDiffStage(this);
        CheckIntegrityStage checkStage0 = new CheckIntegrityStage(this, (byte) 0x0);
        WriteStateStage writeStage = new WriteStateStage(this, 0x0311);
        FotaStage relayStage = new CheckIntegrityRelayStage(this);
        TwsPartitionStage stateStage = new TwsPartitionStage(this, 0x0311);
        TwsFinishStage finishStage = new TwsFinishStage(this);
        // Registers stateStage as relayStage's skip target for this skip type.
        relayStage.setSkipStage(StageSkip.SkipType.WritePartnerStateCheckIntegrity_stages, stateStage);
        stagesQueue.offer(writeStage1);
        stagesQueue.offer(programDiff);
        stagesQueue.offer(relayStage);
        stagesQueue.offer(stateStage);
        // checkStage0 runs after stateStage, later than its creation order suggests.
        stagesQueue.offer(checkStage0);
        stagesQueue.offer(writeStage);
        stagesQueue.offer(finishStage);
        startStageQueue();
    }

    @Override
    public void startRoleSwitch() {
        logger.d(logTag, "function = doRoleSwitch(): don't need RHO, continue to relay fota");
        cancelRetryTimers();
        cancelLongPacketTimer();
        // doRelayFota runs on a new thread, off the main looper that posted the RoleSwitch action.
        new Thread(new Runnable() {
            @Override
            public void run() {
                doRelayFota();
            }
        }).start();
    }

    @Override
    public void startTwsCommit(int value) {
        logger.d(logTag, "function = startTwsCommit(): batteryThrd: " + value);
        deviceCancelled = false;
        // doingCommit lets the next query result reach the commit branch of notifyDualAction.
        doingCommit = true;
        dualConfig.batteryThreshold = value;
        renewStageQueue();
        stagesQueue.offer(new RecipientStage(this, (byte) 0x0));
        stagesQueue.offer(new TwsCommitStage(this));
        // totalStageCount is 2 here; the first stage is taken and started at once instead of
        // through startStageQueue.
        totalStageCount = stagesQueue.size();
        currentStage = stagesQueue.poll();
        currentStage.start();
        // Counts this commit attempt; startCommitProcess resets the counter to 0 beforehand.
        rhoOrCommitCount++;
    }
}
