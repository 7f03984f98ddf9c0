/*
 * Runs a firmware update over a host link by keeping a queue of stages, starting one at a time and
 * moving on only when the packet listener sees the current stage report completion. Each start,
 * cancel or query method resets the queue, fills it in a fixed order and starts the first stage,
 * and each stage is built with a reference to this manager. A response timer retries or cancels a
 * stage that stalls, and a delayed-command timer paces sends while a reply marks the device busy.
 * The static cmdLock serializes reply handling, delayed sends and cleanup, and the static flags
 * here and on FotaStage are shared by every instance.
 */
package fota;

import android.content.Context;

import com.lorvevel.liblogger.LorvevelLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import app.manager.DeviceManager;
import app.fota.util.HexUtil;
import app.fota3.AgentCommand;
import app.fota3.DualFotaInfo;
import app.fota3.FotaAction;
import app.fota3.FotaPartitionInfo;
import app.fota3.FotaStatus2;
import app.fota3.FotaStep;
import app.fota4.FotaStage;
import app.fota4.FotaStageContract;
import app.role.DeviceRole2;
import app.link.CommandHeader;

import parser.ConfigKeys;
import lorvevel.host.AbstractHost;
import lorvevel.host.HostDataListener;
import lorvevel.host.HostStateListener;
import lorvevel.host.TxScheduler;
import transport.Transport;

import commands.CheckIntegrityCommand;
import commands.CommitCommand;
import commands.CompareStage;
import commands.DetachCommand;
import commands.DetachResetCommand;
import commands.EraseFlashPartitionCommand;
import commands.FotaStartCommand;
import commands.GattTask;
import commands.GetAudioChannelCommand;
import commands.GetBatteryCommand;
import commands.GetFwInfoCommand;
import commands.GetRofsVersionCommand;
import commands.GetVersionCommand;
import commands.LockUnlockCommand;
import commands.ProgramStage;
import commands.QueryPartitionInfoCommand;
import commands.QueryStateCommand;
import commands.ResetCommand;
import commands.SetLengthCommand;
import commands.SetSizeCommand;
import commands.StartTransactionCommand;
import commands.StopCommand;
import commands.TwsTask;
import commands.WriteDataCommand;

import config.DualConfig;
import config.SingleConfig;

import device.DeviceInfo;

import app.config.ConfigEntry;
import app.config.ConfigFileParser;

import model.PartitionEntry;
import partner.PartnerAudioChannelCommand;
import partner.PartnerCheckIntegrityCommand;
import partner.PartnerCommitCommand;
import partner.PartnerCompareStage;
import partner.PartnerDetachCommand;
import partner.PartnerDetachResetCommand;
import partner.PartnerEraseCommand;
import partner.PartnerFotaStartCommand;
import partner.PartnerFwInfoCommand;
import partner.PartnerGattTask;
import partner.PartnerInitCommand;
import partner.PartnerLockUnlockCommand;
import partner.PartnerProgramStage;
import partner.PartnerQueryPartitionCommand;
import partner.PartnerResetCommand;
import partner.PartnerRofsVersionCommand;
import partner.PartnerSetLengthCommand;
import partner.PartnerSetSizeCommand;
import partner.PartnerStateCommand;
import partner.PartnerSyncCommand;
import partner.PartnerTransactionCommand;
import partner.PartnerTwsTask;
import partner.PartnerVersionCommand;
import partner.PartnerWriteDataCommand;
import partner.StopPartnerCommand;

/*
 * 通过 AbstractHost 发送 RACE 指令完成 FOTA：把各阶段 (FotaStageContract) 放入队列，
 * 收到回包后决定下一个阶段；HostStateListener 跟踪连接状态，HostDataListener 解析回包。
 */
public class FotaManager {
    protected LorvevelLogger logger = LorvevelLogger.getInstance();
    protected FotaListenerManager appListener = FotaListenerManager.getInstance();

    /**
     * Starts at 65535, the largest value the two-byte decode in parseAgentState can produce, and
     * is overwritten by each state reply; partnerStateCode follows the same rule through
     * parsePartnerState.
     */
    protected int agentStateCode = 65535;
    protected int partnerStateCode = 65535;

    /**
     * Set by every start and query entry point; it picks the path that includes the partner in
     * sendCancelCmdByReason, queryAfterConnected and the state parsers.
     */
    protected boolean dualMode = false;

    protected SingleConfig singleConfig = new SingleConfig();
    protected DualConfig dualConfig = new DualConfig();

    protected boolean waitingCommit = false;

    protected DualFotaInfo dualFotaInfo = new DualFotaInfo();


    /**
     * Filled by parseAgentVersionInfo and notifySingleFotaInfo; notifyDualFotaInfo copies its
     * build fields into dualFotaInfo as the agent's values.
     */
    protected FotaPartitionInfo singleFotaInfo = new FotaPartitionInfo();

    private int defaultByte = 255;

    /**
     * The one stage whose replies the packet listener accepts; it changes only when a start method
     * or the reply handler polls stageQueue.
     */
    private FotaStageContract currentStage;
    private byte respTypeFilter = -1;

    public String deviceId;

    protected Context context;
    private boolean partitionMismatch = false;

    protected DeviceManager connectionManager;
    protected AbstractHost hostConnection;
    public Transport transport;
    /**
     * Set by the single update starts; startSingleCommit and startSingleReset treat any value
     * except PARTNER, null included, as the agent.
     */
    private DeviceRole2 activeTarget;


    private byte agentFotaMode = -1;
    private byte partnerFotaMode = -1;
    private String partnerVersion;
    private String agentVersion;

    private String partnerState;
    private String agentState;

    private String agentFsVersion;
    private String partnerFsVersion;

    private DeviceInfo deviceInfo;
    private CommandHeader partnerHeader;

    public boolean autoReconnect = true;
    private boolean twsMode = false;


    public DeviceRole2 currentRole = DeviceRole2.AGENT;
    protected File agentFile;
    protected File partnerFile;
    protected File fsFile;


    public long fsFileSize;

    protected InputStream agentStream;
    protected InputStream partnerStream;
    protected InputStream fsStream;

    protected long agentFileSize;
    protected long partnerFileSize;

    /**
     * Stages run strictly in offer order: startQueuedStages polls the first, and each completed
     * reply polls the next; resetStageQueue swaps in a fresh queue before a new sequence.
     */
    protected Queue<FotaStageContract> stageQueue;
    protected boolean fsUpdateMode = false;
    protected boolean needUpdateFileSystem;

    /**
     * Copied into dualConfig.packetSize by both start paths, and forced to 20 for single NVR
     * writes.
     */
    protected int packetSize;
    /**
     * totalStageCount is the queue size at start; completedStageCount grows by one per completed
     * stage plus the size of any skip list, so skipped stages still count toward progress.
     */
    protected int totalStageCount;
    protected int completedStageCount;

    /**
     * Static, so it serializes reply handling, delayed sends and cleanForStop across all instances
     * of this class, not only this one.
     */
    static final Object cmdLock = new Object();

    /**
     * Static and shared by every instance; updating is raised by startQueuedStages and dropped on
     * completion, host errors, retry exhaustion and disconnects.
     */
    static boolean fotaPending;
    static boolean updating;

    /**
     * Created on first use by putDataCache, one map for each side.
     */
    private ConcurrentHashMap<String, byte[]> agentDataCache;
    private ConcurrentHashMap<String, byte[]> partnerDataCache;

    /**
     * The response timeout is a Timer thread plus its task, both replaced together under
     * rspTimerLock so at most one timeout is pending.
     */
    private TimerTask rspTimerTask;
    private Timer rspTimer;
    static final Object rspTimerLock = new Object();

    /**
     * While delayedCmdTimer is non-null, actionAfterStageNotCompleted does not schedule another
     * paced send.
     */
    private TimerTask delayedCmdTimerTask;
    private Timer delayedCmdTimer;
    static final Object delayTimerLock = new Object();

    /**
     * Connection lifecycle hooks that resume, re-query or abandon work depending on stageQueue and
     * the static update flags.
     */
    protected HostStateListener hostStateListener = new HostStateListener() {
        @Override
        public void onHostInitialized() {
            logger.d("Airoha1562FotaMgr", "onHostInitialized");
            // Stages still queued after an init are not resent at once; a 2000 ms response timeout
            // is armed so RspTimeoutTask resends the current stage's commands, or cancels once its
            // retry limit is reached.
            if (stageQueue != null && !stageQueue.isEmpty()) {
                logger.d("Airoha1562FotaMgr", "mStagesQueue is not empty");
                startRspTimer(2000);
            } else if (FotaStage.active || updating) {
                queryAfterConnected();
            }
        }

        @Override
        public void onHostWaitingConnectable() {

        }

        @Override
        public void onHostConnected() {
            logger.d("Airoha1562FotaMgr", "onHostConnected");
            // Sets the H4 parser and initializes the host before any stage traffic can be matched.
            hostConnection.setParser(ConfigKeys.MmiEventId.H4);
            hostConnection.init4();
        }

        @Override
        public void onHostDisconnected() {
            logger.d("Airoha1562FotaMgr", "onHostDisconnected");
            // Timers stop and the queue empties before anything else, so a later onHostInitialized
            // finds no queued stages unless a start method has refilled it.
            cleanForStop();
            // 升级进行中断开：按设置决定是否重新连接
            if (FotaStage.active) {
                onFotaAborted();
                if (autoReconnect) {
                    hostConnection.reopen2();
                } else {
                    updating = false;
                }
            } else if (updating) {
                updating = false;
                logger.d("Airoha1562FotaMgr", "notifyAppListenerUnexptedDisconencted");
                appListener.notifyAbnormalDisconnect();
            }
        }

        @Override
        public void onHostError(int errorCode) {
            logger.d("Airoha1562FotaMgr", "onHostError: " + errorCode);
            // A host error ends the update flag without sending any stop command to the device.
            updating = false;
            appListener.notifyError(AgentCommand.None, FotaStatus2.CONNECTION_ERROR);
        }
    };

    protected HostDataListener hostDataListener = new HostDataListener() {
        @Override
        public void onHostScheduleTimeout(TxScheduler.TxData scheduledTask) {

        }


        // Returns true when the packet belonged to the current stage and was consumed, and false
        // to leave it unhandled here.
        @Override
        public boolean onHostPacketReceived(byte[] data) {
            // Held for the whole reply so a DelayedCmdTask or cleanForStop cannot change the
            // current stage in the middle of handling.
            synchronized (cmdLock) {
                if (currentStage == null) {
                    return false;
                }
                if (!currentStage.isWaitingResp()) {
                    logger.d("Airoha1562FotaMgr", "mIsWaitingResp == false");
                    return false;
                }

                // Bytes 5 and 4 go in the same order parsePartnerState uses for a state that
                // parseAgentState builds as (byte1 << 8) | byte0, so the id is little-endian:
                // data[4]=0x01 and data[5]=0x1C give 0x1C01. Byte 1 is the reply type.
                int raceIdBit = HexUtil.bytesToUnsignedShort(data[5], data[4]);
                byte respType = data[1];
                logger.d("Airoha1562FotaMgr", "received raceId: " + String.format("%04X", raceIdBit) + ", raceType: " + String.format("%02X", (int) respType));

                // The stage decides whether the reply is its own; a stray or late reply is left
                // unconsumed and changes no state.
                if (!currentStage.isExpectedResp(respType, raceIdBit, data)) {
                    logger.d("Airoha1562FotaMgr", "not the expected race ID or Type");
                    return false;
                }

                // A stopped stage still consumes its own late replies, so they neither advance the
                // queue nor reach other handlers.
                if (currentStage.isStopped()) {
                    logger.d("Airoha1562FotaMgr", "mCurrentStage.isStopped()");
                    return true;
                }

                byte status = currentStage.handleResp(raceIdBit, data, respType);
                logger.d("Airoha1562FotaMgr", "status = " + HexUtil.toHexByte(status));

                // Status -4 returns before stopRspTimer, so the reply counts as unconsumed and the
                // pending response timeout keeps running.
                if (status == -4) {
                    return false;
                }
                // From here the reply counts: the timeout is cleared and is armed again only if
                // the stage still waits.
                stopRspTimer();

                // On an error reply the whole update is cancelled with reason 1; the queue is
                // cleared inside sendCancelCmdByReason.
                if (currentStage.isErrorOccurred()) {
                    // 回包带错误：停止并发送取消指令
                    logger.d("Airoha1562FotaMgr", "mCurrentStage.isErrorOccurred()");
                    currentStage.stop();
                    appListener.notifyAppListenerError(currentStage.getResponseType(), currentStage.getResponseCode(), currentStage.getCommandName());
                    sendCancelCmdByReason((byte) 1);
                    return true;
                }

                // One fewer command in flight for this stage; the count goes back to 0 whenever a
                // new stage starts or a timeout resends.
                FotaStage.sentCmdCount--;

                logger.d("Airoha1562FotaMgr", "got Rsp gSentCmdCount = " + FotaStage.sentCmdCount);

                // Read before the completion branch, so the progress report describes the stage
                // that just replied.
                int progress = currentStage.getCompletedTaskCount();
                int total = currentStage.getTotalTaskCount();

                // Completion path: count the stage, drop any pending paced send, report progress,
                // then apply the stage's skip list before polling the next stage.
                if (currentStage.isCompleted()) {
                    logger.d("Airoha1562FotaMgr", "Completed: " + currentStage.getClass().getSimpleName());
                    completedStageCount++;
                    stopDelayedCmdTimer();
                    onStageProgress(currentRole, currentStage, progress, total);

                    // While partitionMismatch is set, a completed stage does not poll the next
                    // one, so the sequence halts at this stage.
                    if (partitionMismatch) {
                        appListener.notifyMessage("Partition length not matched");
                        return true;
                    }

                    String stageName = currentStage.getClass().getSimpleName();
                    LinkedList<FotaStage> nextStages = null;
                    // A skip type other than None names stages made unnecessary by this result;
                    // their count is credited to completedStageCount before they are removed.
                    FotaStageContract.SkipType skipType = currentStage.getSkipType();

                    if (skipType != FotaStageContract.SkipType.None) {
                        nextStages = currentStage.getCommandsByType(currentStage.getSkipType());
                        if (nextStages != null) {
                            completedStageCount += nextStages.size();
                        }
                    }

                    // 按 skip 类型从队列中去掉可跳过的阶段
                    switch (skipType) {
                        // For All_stages a null skip list only sends the message; the queue itself
                        // is left unchanged and its remaining stages still run.
                        case All_stages:
                            if (nextStages == null) {
                                appListener.notifyMessage("Interrupted: all partitions are the same, skip the other stages.");
                            } else {
                                stageQueue = buildRemainingStages(skipType);
                            }
                            break;
                        case Compare_stages:
                        case Erase_stages:
                        case Program_stages:
                        case Client_Erase_stages:
                        case CompareErase_stages:
                            stageQueue = buildRemainingStages(skipType);
                            break;

                        // The queue is rebuilt only when the stage has a list for this type,
                        // because buildRemainingStages needs a non-null list.
                        case Sinlge_StateUpdate_stages:
                            if (nextStages != null) {
                                stageQueue = buildRemainingStages(skipType);
                            }

                            break;
                        default:
                            break;
                    }

                    // stageQueue may be a freshly rebuilt queue here, so polling returns the first
                    // stage that was not skipped.
                    currentStage = stageQueue.poll();


                    // A new stage starts with sentCmdCount at 0; an empty queue ends the run and
                    // clears both update flags.
                    if (currentStage != null) {
                        FotaStage.sentCmdCount = 0;
                        appListener.notifyInfo("Started: " + currentStage.getClass().getSimpleName());
                        currentStage.start();
                    } else {
                        logger.d("Airoha1562FotaMgr", "notifyAppListenerCompleted");
                        updating = false;
                        FotaStage.fotaRunning = false;
                        appListener.notifyWarning("Completed:" + stageName);

                    }
                    // Any pending scheduled transmit tagged "LorvevelFOTA" is dropped on every stage
                    // boundary, including the last one.
                    hostConnection.cancelSchedule("LorvevelFOTA");
                } else {
                    onStageProgress(currentRole, currentStage, progress, total);
                    // Statuses -48 and -47 set fotaRunning, which sends
                    // actionAfterStageNotCompleted into its delayed branch; any other status lets
                    // the next command go at once.
                    if (status == -48 || status == -47) {
                        FotaStage.fotaRunning = true;
                    } else {
                        FotaStage.fotaRunning = false;
                    }

                    // The reply type is passed on so pacing reacts only to replies of the stage's
                    // own type.
                    actionAfterStageNotCompleted(respType);
                }

                return true;
            }
        }
    };


    /**
     * Binds to the host for deviceId and registers both listeners under one key, which destroy
     * later uses to remove them.
     */
    public FotaManager(String deviceId, DeviceManager connectionManager) {
        this.deviceId = deviceId;
        this.connectionManager = connectionManager;

        this.hostConnection = connectionManager.getHost(deviceId);
        this.transport = hostConnection.getDevice();
        this.context = connectionManager.getContext();

        if (hostConnection != null) {
            if (hostConnection.registerCommandListener("Airoha1562FotaMgr", hostStateListener) == false) {
                logger.e("Airoha1562FotaMgr", "failed to addHostStateListener");
            }
            if (hostConnection.registerHostListener("Airoha1562FotaMgr", hostDataListener) == false) {
                logger.e("Airoha1562FotaMgr", "failed to addHostDataListener");
            }
        }
    }

    /**
     * Queues init, file-system update, set-size and a final state query for one side, then starts.
     * The two target checks are independent, so only the one that matches the AGENT or PARTNER id
     * queues its stages.
     */
    private boolean startSingleFsUpdate(String filePath, boolean autoReconnect, byte target) {
        logger.d("Airoha1562FotaMgr", "startUpdateSingleFileSystemPartition()");
        // Type 2 stores the path as fsFile, which the compare stage reads through getFsInputStream
        // and the GATT task receives directly.
        if (!setInputFile(filePath, 2)) {
            return false;
        }

        resetStageQueue();

        if (target == DeviceRole2.AGENT.getId()) {
            activeTarget = DeviceRole2.AGENT;
            queueAgentInitCommands();
            queueAgentFotaCommands();
            stageQueue.offer(new SetSizeCommand(this, 546));
            byte[] data = {(byte) 0xff};
            stageQueue.offer(new QueryStateCommand(this, data));
        }

        if (target == DeviceRole2.PARTNER.getId()) {
            activeTarget = DeviceRole2.PARTNER;
            queuePartnerInitCommands();
            queuePartnerFotaCommands();
            stageQueue.offer(new PartnerSetSizeCommand(this, 546));
            byte[] data = {(byte) 0xff};
            stageQueue.offer(new PartnerFwInfoCommand(this, data));
        }

        startQueuedStages();

        return true;
    }

    /**
     * The target byte doubles as the setInputFile type, so the agent ID must be 0 and the partner
     * ID 1 for the right file to be stored.
     */
    private boolean startSingleFotaUpdate(String filePath, byte target) {
        logger.d("Airoha1562FotaMgr", "startUpdateSingleFotaPartition()");
        if (!setInputFile(filePath, target)) {
            return false;
        }

        // The queue is cleared only after setInputFile, because the queue methods below open the
        // stored file while building their compare stage.
        resetStageQueue();

        if (target == DeviceRole2.AGENT.getId()) {
            activeTarget = DeviceRole2.AGENT;
            queueAgentInitCommands();
            queueAgentSingleFota(false);
            byte[] data = {(byte) 0xff};
            stageQueue.offer(new QueryStateCommand(this, data));
        }

        if (target == DeviceRole2.PARTNER.getId()) {
            activeTarget = DeviceRole2.PARTNER;
            queuePartnerInitCommands();
            queuePartnerSingleFota();
            byte[] data = {(byte) 0xff};
            stageQueue.offer(new PartnerFwInfoCommand(this, data));
        }

        startQueuedStages();

        return true;
    }

    /**
     * Publishes one combined record for both sides; the agent build, firmware and date come from
     * singleFotaInfo, so they are current only if parseAgentVersionInfo ran earlier.
     */
    private void notifyDualFotaInfo() {
        logger.d("Airoha1562FotaMgr", "notifyDualFotaInfo");
        dualFotaInfo.agentState = agentState;
        dualFotaInfo.partnerState = partnerState;

        dualFotaInfo.agentVersion = agentVersion;
        dualFotaInfo.partnerVersion = partnerVersion;

        dualFotaInfo.agentChannel = agentFotaMode;
        dualFotaInfo.partnerFotaMode = partnerFotaMode;

        dualFotaInfo.agentBuildVersion = singleFotaInfo.buildVersion;
        dualFotaInfo.agentFwVersion = singleFotaInfo.fwVersion;
        dualFotaInfo.agentBuildDate = singleFotaInfo.buildDate;

        appListener.notifyResult(dualFotaInfo);
    }

    /**
     * partitionId is taken from agentFotaMode even when the state being reported is the partner's.
     */
    private void notifySingleFotaInfo(String state, String version) {
        logger.d("Airoha1562FotaMgr", "notifySingleFotaInfo");

        singleFotaInfo.fotaState = state;
        singleFotaInfo.version = version;
        singleFotaInfo.partitionId = agentFotaMode;

        appListener.notifyStateChanged(singleFotaInfo);
    }

    /**
     * Immediate stop used on error replies with reason 1 and on retry exhaustion with reason 2: it
     * stops the stage, empties the queue and timers, then writes stop and reset packets straight
     * to the host because the queue no longer carries stages.
     */
    private void sendCancelCmdByReason(byte stopReason) {
        logger.d("Airoha1562FotaMgr", "sendCancelCmdByReason(): stopReason= " + stopReason);

        StopCommand stopCommand;
        ResetCommand resetCommand;
        try {
            if (currentStage != null) {
                currentStage.stop();
            }
            if (stageQueue != null) {
                stageQueue.clear();
            }

            // cleanForStop takes cmdLock; the reply handler calls this method while already
            // holding it, which Java's reentrant monitors allow.
            cleanForStop();

            byte[] data = {(byte) 0xff};

            // 直接发送停止和复位指令，不经过阶段队列
            if (dualMode) {
                // In dual mode the partner is told to stop before the agent below.
                stopCommand = new StopPartnerCommand(this, data, stopReason);
                stopCommand.initCommands();
                hostConnection.sendPacket(stopCommand.getStopMessage().toBytes());

                // Reset packets are left out in TWS mode on both sides.
                if (!isTwsMode()) {
                    resetCommand = new PartnerResetCommand(this);
                    resetCommand.initCommands();
                    hostConnection.sendPacket(resetCommand.getStopMessage().toBytes());
                }
            }

            stopCommand = new StopCommand(this, data, stopReason);
            stopCommand.initCommands();
            hostConnection.sendPacket(stopCommand.getStopMessage().toBytes());

            if (!isTwsMode()) {
                resetCommand = new ResetCommand(this);
                resetCommand.initCommands();
                hostConnection.sendPacket(resetCommand.getStopMessage().toBytes());
            }
            // Drops any transmit still scheduled under the FOTA tag so no stage command goes out
            // after the stop.
            hostConnection.cancelSchedule("LorvevelFOTA");
        } catch (Exception e) {
            // A failure while building or sending is logged, and the rest of the stop sequence is
            // not sent.
            logger.e(e);
        }
    }

    /**
     * Decides what follows a reply that did not finish the stage: wait for more replies, pace the
     * next send, or send it now.
     */
    private void actionAfterStageNotCompleted(int rspType) {
        logger.d("Airoha1562FotaMgr", "actionAfterStageNotCompleted");
        // Every command of the stage has been sent, so only the 6000 ms timeout is armed while the
        // remaining replies arrive.
        if (currentStage.isCmdQueueEmpty()) {
            logger.d("Airoha1562FotaMgr", "mCurrentStage.isCmdQueueEmpty()");
            startDefaultRspTimer();
        } else if (rspType == currentStage.getRespType()) {
            if (FotaStage.fotaRunning) {
                // 设备忙：延时后再发下一条指令
                if (delayedCmdTimer == null) {
                    // Only one paced send at a time: the response timeout is armed and the next
                    // command is delayed by FotaStage.getPollCount() milliseconds, the value set
                    // from the config's pollCount.
                    logger.d("Airoha1562FotaMgr", "start mTimerForDelayedCmd");
                    startDefaultRspTimer();
                    startDelayedCmdTimer(FotaStage.getPollCount());
                }

            } else {
                // The device is not busy, so any paced send is cancelled and the next command goes
                // out now.
                stopDelayedCmdTimer();
                currentStage.prePoolCmdQueue();
            }
        }
    }


    /**
     * Detach is queued only outside TWS mode.
     */
    private void queueAgentInitCommands() {
        stageQueue.offer(new GetBatteryCommand(this));
        if (!isTwsMode()) {
            stageQueue.offer(new DetachCommand(this));
        }
    }

    /**
     * Partner init comes before sync and detach so later partner commands can be relayed.
     */
    private void queuePartnerInitCommands() {
        stageQueue.offer(new PartnerInitCommand(this));
        stageQueue.offer(new PartnerSyncCommand(this));

        if (!isTwsMode()) {
            stageQueue.offer(new PartnerDetachCommand(this));
        }
    }

    /**
     * File-system update for the agent side, reading fsFile, which setInputFile type 2 must have
     * set.
     */
    private void queueAgentFotaCommands() {
        stageQueue.offer(new QueryPartitionInfoCommand(this, createPartnerTargets()));
        FotaStage compareStage = new CompareStage(this, getFsInputStream());
        FotaStage programStage = new ProgramStage(this);
        LockUnlockCommand lockCommand = new LockUnlockCommand(this, false);
        EraseFlashPartitionCommand eraseCommand = new EraseFlashPartitionCommand(this);
        TwsTask twsTask = new TwsTask(this);

        // Skip graph: Compare_stages from compare drops program; CompareErase_stages drops program
        // and erase; Erase_stages from program drops erase, and All_stages drops erase and the TWS
        // task. Lock is not in any list here. The same objects are both linked here and offered
        // below, since buildRemainingStages removes stages by contains.
        compareStage.addCommand(FotaStageContract.SkipType.Compare_stages, programStage);
        compareStage.addCommand(FotaStageContract.SkipType.CompareErase_stages, programStage);
        compareStage.addCommand(FotaStageContract.SkipType.CompareErase_stages, eraseCommand);
        programStage.addCommand(FotaStageContract.SkipType.Erase_stages, eraseCommand);
        programStage.addCommand(FotaStageContract.SkipType.All_stages, eraseCommand);
        programStage.addCommand(FotaStageContract.SkipType.All_stages, twsTask);

        byte[] data = {(byte) 0xff};
        stageQueue.offer(new FotaStartCommand(this, data));
        stageQueue.offer(compareStage);
        stageQueue.offer(programStage);
        stageQueue.offer(lockCommand);
        stageQueue.offer(eraseCommand);
        stageQueue.offer(twsTask);
        stageQueue.offer(new GattTask(this, fsFile));
    }

    /**
     * Firmware update for the agent from agentFile, with the same skip graph as
     * queueAgentFotaCommands plus a transaction start after FotaStart and an integrity check and
     * set-size at the end; dual picks 785 instead of 529 for set-size.
     */
    private void queueAgentSingleFota(boolean dual) {
        stageQueue.offer(new QueryPartitionInfoCommand(this, createAgentTargets()));

        // openAgentStream needs agentFile set by setInputFile type 0; when the file cannot be
        // opened it notifies the listeners and the compare stage gets null.
        FotaStage compareStage = new CompareStage(this, openAgentStream());
        FotaStage programStage = new ProgramStage(this);
        LockUnlockCommand lockCommand = new LockUnlockCommand(this, false);
        StartTransactionCommand startCommand = new StartTransactionCommand(this);
        EraseFlashPartitionCommand eraseCommand = new EraseFlashPartitionCommand(this);
        TwsTask twsTask = new TwsTask(this);
        CheckIntegrityCommand integrityCommand = new CheckIntegrityCommand(this);

        SetSizeCommand setSizeCommand = dual ? new SetSizeCommand(this, 785) : new SetSizeCommand(this, 529);

        compareStage.addCommand(FotaStageContract.SkipType.Compare_stages, programStage);
        compareStage.addCommand(FotaStageContract.SkipType.CompareErase_stages, programStage);
        compareStage.addCommand(FotaStageContract.SkipType.CompareErase_stages, eraseCommand);
        programStage.addCommand(FotaStageContract.SkipType.Erase_stages, eraseCommand);
        programStage.addCommand(FotaStageContract.SkipType.All_stages, eraseCommand);
        programStage.addCommand(FotaStageContract.SkipType.All_stages, twsTask);

        byte[] data = {(byte) 0xff};
        stageQueue.offer(new FotaStartCommand(this, data));
        stageQueue.offer(startCommand);
        stageQueue.offer(compareStage);
        stageQueue.offer(programStage);
        stageQueue.offer(lockCommand);
        stageQueue.offer(eraseCommand);
        stageQueue.offer(twsTask);
        stageQueue.offer(integrityCommand);
        stageQueue.offer(setSizeCommand);
    }

    /**
     * Each builder returns a fresh array: one entry whose second byte is 1, one whose second byte
     * is 0, or both in the query variant.
     */
    private PartitionEntry[] createPartnerTargets() {
        return new PartitionEntry[]{new PartitionEntry((byte) 255, (byte) 1)};
    }

    private PartitionEntry[] createQueryTargets() {
        return new PartitionEntry[]{new PartitionEntry((byte) 255, (byte) 0), new PartitionEntry((byte) 255, (byte) 1)};
    }

    private PartitionEntry[] createAgentTargets() {
        return new PartitionEntry[]{new PartitionEntry((byte) 255, (byte) 0)};
    }

    /**
     * Queues agent init, partner init, both file-system updates, set-size 802 for both sides, then
     * the agent state and partner firmware queries, all from the single image at fsPath.
     */
    private void startDualFsUpdate(String fsPath, boolean autoReconnect) {
        logger.d("Airoha1562FotaMgr", "startUpdateDualFileSystemPartition");
        logger.d("Airoha1562FotaMgr", "filePath: " + fsPath);

        setInputFile(fsPath, 2);
        resetStageQueue();
        queueAgentInitCommands();
        queuePartnerInitCommands();
        queueAgentFotaCommands();
        queuePartnerFotaCommands();
        stageQueue.offer(new PartnerSetSizeCommand(this, 802));
        stageQueue.offer(new SetSizeCommand(this, 802));
        byte[] data = new byte[1];
        data[0] = (byte) 0xFF;
        stageQueue.offer(new QueryStateCommand(this, data));
        stageQueue.offer(new PartnerFwInfoCommand(this, data));
        startQueuedStages();
    }

    /**
     * Order matters: each setInputFile call has to come before the queue method that opens its
     * file, since agentFile and partnerFile are read when the stages are built, not when they run.
     */
    private void startDualFotaUpdate(String agentFilePath, String partnerFilePath) {
        logger.d("Airoha1562FotaMgr", "startUpdateDualFotaPartition");
        logger.d("Airoha1562FotaMgr", "agentFilePath: " + agentFilePath);
        logger.d("Airoha1562FotaMgr", "partnerFilePath: " + partnerFilePath);
        resetStageQueue();
        queuePartnerInitCommands();
        queueAgentInitCommands();
        setInputFile(agentFilePath, 0);
        queueAgentSingleFota(true);
        setInputFile(partnerFilePath, 1);
        queuePartnerSingleFota();
        byte[] data = new byte[1];
        data[0] = (byte) 0xFF;
        stageQueue.offer(new QueryStateCommand(this, data));
        stageQueue.offer(new PartnerFwInfoCommand(this, data));

        startQueuedStages();
    }


    /**
     * Each call rewinds or reopens fsStream and returns it; it returns null after a failure, which
     * has already been reported to the listeners.
     */
    public InputStream getFsInputStream() {
        logger.d("Airoha1562FotaMgr", "getFotaFileSystemInputStream()");
        try {

            if (fsStream != null) {
                // 能 reset 就复用原来的流，否则重新打开文件
                try {

                    // FileInputStream does not support mark and reset, so with streams opened here
                    // reset throws and the catch reopens fsFile from its start, giving each caller
                    // a fresh stream.
                    fsStream.reset();
                } catch (Exception e) {
                    fsStream = new FileInputStream(fsFile);
                }
            } else {
                fsStream = new FileInputStream(fsFile);
            }
        } catch (Exception e) {
            FotaStatus2 fotaStatus = FotaStatus2.EXCEPTION;
            appListener.notifyAppListenerError(AgentCommand.None, fotaStatus, e.getMessage());
            return null;
        }
        return fsStream;
    }

    public int getFsFileSize() {
        return (int) fsFileSize;
    }


    /**
     * Opens a new stream on partnerFile on every call and keeps it in partnerStream; a missing
     * file is reported to the listeners and null is returned.
     */
    public InputStream openPartnerStream() {
        try {
            this.partnerStream = new FileInputStream(partnerFile);
        } catch (FileNotFoundException e) {
            appListener.notifyAppListenerError(AgentCommand.None, FotaStatus2.EXCEPTION, e.getMessage());
            return null;
        }
        return this.partnerStream;
    }

    /**
     * Writes each NVR entry as a set-length and write-data pair to the target side, framed by
     * detach outside TWS mode and a final detach-reset, and returns the number of parsed entries.
     */
    public int startSingleNvr(String nvrBinFilePath, byte target) {
        logger.d("Airoha1562FotaMgr", "startUpdateSingleNvr");

        int nvrCount = 0;

        // Fixed pacing for NVR writes: poll count 0, max 1, 20-byte packets and single mode.
        FotaStage.setPollCount(0);
        FotaStage.setMaxPollCount(1);

        FotaStage.sentCmdCount = 0;
        FotaStage.fotaRunning = false;
        packetSize = 20;
        dualConfig.packetSize = 20;
        dualMode = false;

        // Checked after pacing and mode are already applied, so an invalid path still leaves those
        // settings changed and returns 0.
        if (nvrBinFilePath == null || nvrBinFilePath.isEmpty()) {
            logger.e("Airoha1562FotaMgr", "nvrBinFilePath is invalid");
            return 0;
        }

        resetStageQueue();

        ConfigFileParser nvrFileParser = new ConfigFileParser(nvrBinFilePath);
        nvrFileParser.load();

        List<ConfigEntry> nvrEntries = nvrFileParser.getEntries();
        if (nvrEntries != null) {
            if (!isTwsMode()) {
                stageQueue.offer(new DetachCommand(this));
            }

            // nvrCount counts every entry even when target matches neither side; three entries for
            // the agent queue six write commands and return 3.
            for (ConfigEntry nvrEntry : nvrEntries) {
                if (target == DeviceRole2.AGENT.getId()) {
                    // The value length is narrowed to short for the set-length command.
                    stageQueue.offer(new SetLengthCommand(this, (short) nvrEntry.getValueBytes().length));
                    stageQueue.offer(new WriteDataCommand(this, nvrEntry.getKeyAsInt(), nvrEntry.getValueBytes()));
                }

                if (target == DeviceRole2.PARTNER.getId()) {
                    stageQueue.offer(new PartnerSetLengthCommand(this, (short) nvrEntry.getValueBytes().length));
                    stageQueue.offer(new PartnerWriteDataCommand(this, nvrEntry.getKeyAsInt(), nvrEntry.getValueBytes()));
                }
                nvrCount++;
            }

            // Queued only when the parser returned entries.
            stageQueue.offer(new DetachResetCommand(this));
        }

        startQueuedStages();
        return nvrCount;
    }

    public AbstractHost getHost() {
        return hostConnection;
    }

    /**
     * The header that relays a command to the partner, as the partner init reply gave it.
     */
    public CommandHeader getFotaCallback() {
        return partnerHeader;
    }

    public void setFotaCallback(CommandHeader partnerHeader) {
        this.partnerHeader = partnerHeader;
    }

    /**
     * Returns once the link is down, or after timeoutMs; a rebooting device drops the link.
     */
    public void waitForDisconnect(int timeoutMs) {
        // Polls every 100 ms, so a timeoutMs of 3000 means at most about 30 checks; an interrupt
        // is logged and ends the wait early.
        long deadline = System.currentTimeMillis() + timeoutMs;
        try {
            while (hostConnection.isConnected() && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            logger.e(e);
        }
    }

    /**
     * Both the Timer and its task are cancelled and nulled, so actionAfterStageNotCompleted sees
     * that no paced send is pending.
     */
    void stopDelayedCmdTimer() {
        logger.d("Airoha1562FotaMgr", "stopDelayedCmdTimer");
        synchronized (delayTimerLock) {
            if (delayedCmdTimer != null) {
                delayedCmdTimer.cancel();
                delayedCmdTimer = null;
                logger.d("Airoha1562FotaMgr", "canceled mTimerForDelayedCmd");
            }
            if (delayedCmdTimerTask != null) {
                delayedCmdTimerTask.cancel();
                delayedCmdTimerTask = null;
                logger.d("Airoha1562FotaMgr", "canceled mTimerTaskForDelayedCmd");
            }
        }
    }

    /**
     * AGENT queues only the agent query, PARTNER only the partner query, and any other role value
     * queues both.
     */
    public void requestFileSystemVersion(DeviceRole2 role) {
        logger.d("Airoha1562FotaMgr", "getRofsVersion: " + role);
        resetStageQueue();
        if (role != DeviceRole2.PARTNER) {
            stageQueue.offer(new GetRofsVersionCommand(this));
        }
        if (role != DeviceRole2.AGENT) {
            stageQueue.offer(new PartnerRofsVersionCommand(this));
        }
        startQueuedStages();
    }

    /**
     * Cancelling the Timer ends its background thread; nulling both fields lets startRspTimer
     * create fresh ones.
     */
    void stopRspTimer() {
        logger.d("Airoha1562FotaMgr", "stopRspRelatedTimer");
        synchronized (rspTimerLock) {
            if (rspTimer != null) {
                rspTimer.cancel();
                rspTimer = null;
                logger.d("Airoha1562FotaMgr", "mTimerForRspTimeout.cancel()");
            }
            if (rspTimerTask != null) {
                rspTimerTask.cancel();
                rspTimerTask = null;
                logger.d("Airoha1562FotaMgr", "mTimerTaskForRspTimeout.cancel()");
            }
        }
    }

    protected void onAgentStateReceived(int stateCode) {
        throw null;
    }

    protected void onPartnerStateReceived() {
        throw null;
    }

    protected boolean isTwsMode() {
        return twsMode;
    }

    protected void onStageProgress(DeviceRole2 role, FotaStageContract stage, int completed, int total) {
        throw null;
    }

    protected void onFotaAborted() {
        throw null;
    }

    /**
     * Picks the version query from the dualMode left by the last start or query call.
     */
    protected void queryAfterConnected() {
        logger.d("Airoha1562FotaMgr", "queryAfterConnected()");
        if (dualMode) {
            requestDualVersion();
        } else {
            requestSingleVersion();
        }
    }

    /**
     * Full info query on both sides; it sets dualMode so parsePartnerState publishes the combined
     * record at the end.
     */
    public void requestDualVersion() {
        logger.d("Airoha1562FotaMgr", "queryDualFotaInfo()");
        resetStageQueue();
        dualMode = true;
        logger.d("Airoha1562FotaMgr", "reset mIsNeedToUpdateFileSystem = false");
        needUpdateFileSystem = false;
        stageQueue.offer(new PartnerInitCommand(this));
        // Each side first gets a one-byte length and a single 0 written under the same key, before
        // partitions are queried.
        stageQueue.offer(new SetLengthCommand(this, (short) 1));
        stageQueue.offer(new WriteDataCommand(this, 14848, new byte[]{0}));
        stageQueue.offer(new PartnerSetLengthCommand(this, (short) 1));
        stageQueue.offer(new PartnerWriteDataCommand(this, 14848, new byte[]{0}));
        PartitionEntry[] targets = createQueryTargets();
        stageQueue.offer(new QueryPartitionInfoCommand(this, targets));
        stageQueue.offer(new PartnerQueryPartitionCommand(this, targets));
        byte[] data = {(byte) 0xff};
        stageQueue.offer(new GetFwInfoCommand(this, data));
        stageQueue.offer(new PartnerStateCommand(this, data));
        stageQueue.offer(new GetAudioChannelCommand(this));
        stageQueue.offer(new PartnerAudioChannelCommand(this));
        stageQueue.offer(new GetVersionCommand(this));
        stageQueue.offer(new PartnerVersionCommand(this));
        stageQueue.offer(new GetBatteryCommand(this));
        stageQueue.offer(new PartnerSyncCommand(this));
        stageQueue.offer(new QueryStateCommand(this, data));
        stageQueue.offer(new PartnerFwInfoCommand(this, data));
        startQueuedStages();
    }

    /**
     * The single-mode query always targets the agent side.
     */
    public void requestSingleVersion() {
        querySingleFotaInfo(DeviceRole2.AGENT.getId());
    }

    /**
     * Resets dualMode and the file-system flag, then queues the query sequence for the matching
     * side; a target equal to neither id queues nothing.
     */
    public void querySingleFotaInfo(byte target) {
        logger.d("Airoha1562FotaMgr", "querySingleFotaInfo()");
        resetStageQueue();
        dualMode = false;
        logger.d("Airoha1562FotaMgr", "reset mIsNeedToUpdateFileSystem = false");
        needUpdateFileSystem = false;
        if (target == DeviceRole2.AGENT.getId()) {
            stageQueue.offer(new SetLengthCommand(this, (short) 1));
            stageQueue.offer(new WriteDataCommand(this, 14848, new byte[]{0}));
            PartitionEntry[] targets = createQueryTargets();
            stageQueue.offer(new QueryPartitionInfoCommand(this, targets));
            stageQueue.offer(new GetVersionCommand(this));
            byte[] data = {(byte) 0xff};
            stageQueue.offer(new GetFwInfoCommand(this, data));
            stageQueue.offer(new GetAudioChannelCommand(this));
            stageQueue.offer(new GetBatteryCommand(this));
            stageQueue.offer(new QueryStateCommand(this, data));
        }
        if (target == DeviceRole2.PARTNER.getId()) {
            stageQueue.offer(new PartnerInitCommand(this));
            stageQueue.offer(new PartnerSetLengthCommand(this, (short) 1));
            stageQueue.offer(new PartnerWriteDataCommand(this, 14848, new byte[]{0}));
            PartitionEntry[] targets = createQueryTargets();
            stageQueue.offer(new PartnerQueryPartitionCommand(this, targets));
            stageQueue.offer(new PartnerVersionCommand(this));
            byte[] data = {(byte) 0xff};
            stageQueue.offer(new PartnerStateCommand(this, data));
            stageQueue.offer(new PartnerAudioChannelCommand(this));
            stageQueue.offer(new PartnerSyncCommand(this));
            stageQueue.offer(new PartnerFwInfoCommand(this, data));
        }
        startQueuedStages();
    }

    // 去掉当前阶段声明可跳过的阶段，返回剩余的队列
    Queue<FotaStageContract> buildRemainingStages(FotaStageContract.SkipType skipType) {
        Queue<FotaStageContract> queue = new ConcurrentLinkedQueue<>();
        // Expects currentStage to hold a non-null list for skipType. With queue [program, lock,
        // erase, tws, gatt] and CompareErase_stages listing program and erase, the result is
        // [lock, tws, gatt].
        LinkedList<FotaStage> skippedStages = currentStage.getCommandsByType(skipType);
        // Drains the old queue completely, so afterwards only the returned queue holds the
        // remaining stages.
        while (stageQueue.size() > 0) {
            FotaStageContract stage = stageQueue.poll();
            if (skippedStages.contains(stage)) {
                continue;
            }
            queue.add(stage);
        }
        return queue;
    }

    public void notifyAppStatus(String status) {
        appListener.notifyInfo(status);
    }

    /**
     * completedStageCount is zeroed only when an older queue existed; a new empty queue is created
     * every time.
     */
    protected void resetStageQueue() {
        if (stageQueue != null) {
            stageQueue.clear();
            completedStageCount = 0;
        }
        stageQueue = new ConcurrentLinkedQueue<>();
    }

    /**
     * Mode 2 turns fsUpdateMode on and any other value turns it off.
     */
    public void setAgentFotaMode(byte mode) {
        agentFotaMode = mode;
        fsUpdateMode = mode == 2;
    }

    /**
     * Needs at least two bytes; the state code is little-endian, so {0x11, 0x02} gives 0x0211,
     * which is 529.
     */
    public void parseAgentState(byte[] data) {
        agentState = HexUtil.bytesToHex(data);
        logger.d("Airoha1562FotaMgr", "RACE_FOTA_QUERY_STATE Agent state: " + agentState);
        int low = data[0] & 0xff;
        agentStateCode = (data[1] & 0xff) << 8 | low;
        // In dual mode the state is only stored and is published later together with the partner's
        // by notifyDualFotaInfo.
        if (!dualMode) {
            notifySingleFotaInfo(agentState, agentVersion);
            onAgentStateReceived(agentStateCode);
        }
    }

    /**
     * Payloads over 20 bytes are read as a fixed layout: 6 header bytes, 3 date bytes, 20
     * build-version bytes from offset 9 and 20 firmware-version bytes from offset 29, 49 bytes in
     * all; shorter payloads are taken whole as firmware text.
     */
    public void parseAgentVersionInfo(byte[] data) {
        if (data.length > 20) {
            byte[] header = new byte[6];
            System.arraycopy(data, 0, header, 0, 6);
            byte[] date = new byte[3];
            System.arraycopy(data, 6, date, 0, 3);
            byte[] buildVersion = new byte[20];
            System.arraycopy(data, 9, buildVersion, 0, 20);
            byte[] fwVersion = new byte[20];
            System.arraycopy(data, 29, fwVersion, 0, 20);
            String buildHex = HexUtil.toSpacedHexString(buildVersion).replace(" ", "");
            singleFotaInfo.buildVersion = HexUtil.hexToAscii(buildHex);
            String fwHex = HexUtil.toSpacedHexString(fwVersion).replace(" ", "");
            singleFotaInfo.fwVersion = HexUtil.hexToAscii(fwHex);
            // date[0] + 2000 is added as ints before any concatenation; month and day are appended
            // as their signed byte values.
            singleFotaInfo.buildDate = date[0] + 2000 + "/" + (int) date[1] + "/" + (int) date[2];
            HexUtil.bytesToUnsignedShort(header[3], header[2]);
            HexUtil.bytesToUnsignedShort(header[5], header[4]);
        } else {
            String fwHex = HexUtil.toSpacedHexString(data).replace(" ", "");
            singleFotaInfo.fwVersion = HexUtil.hexToAscii(fwHex);
        }
    }

    /**
     * An empty payload is stored and reported as the text Empty.
     */
    public void setAgentFsVersion(byte[] data) {
        agentFsVersion = data.length == 0 ? "Empty" : HexUtil.hexToAscii(HexUtil.toSpacedHexString(data).replace(" ", ""));
        logger.d("Airoha1562FotaMgr", "mAgentFsVersion= " + agentFsVersion);
        appListener.notifyFsVersion(DeviceRole2.AGENT, agentFsVersion);
    }

    public void setAgentVersion(byte[] data) {
        agentVersion = HexUtil.hexToAscii(HexUtil.toSpacedHexString(data).replace(" ", ""));
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    /**
     * The TWS flag is stored here and mirrored, inverted, into the nonTwsMode of both configs.
     */
    public void setTwsMode(boolean twsMode) {
        this.twsMode = twsMode;
        singleConfig.nonTwsMode = !twsMode;
        dualConfig.nonTwsMode = !twsMode;
    }

    /**
     * Same two-byte state decoding as parseAgentState; in single mode the partner state goes
     * through the agent path, paired with partnerVersion.
     */
    public void parsePartnerState(byte[] data) {
        partnerStateCode = HexUtil.bytesToUnsignedShort(data[1], data[0]);
        partnerState = HexUtil.bytesToHex(data);
        logger.d("Airoha1562FotaMgr", "RACE_FOTA_QUERY_STATE Partner state: " + partnerState);
        if (dualMode) {
            notifyDualFotaInfo();
            onPartnerStateReceived();
        } else {
            notifySingleFotaInfo(partnerState, partnerVersion);
            onAgentStateReceived(partnerStateCode);
        }
    }

    public void setWaitingCommit(boolean waitingCommit) {
        this.waitingCommit = waitingCommit;
    }

    // type: 0 Agent bin，1 Partner bin，2 file system bin
    protected boolean setInputFile(String filePath, int type) {
        logger.d("Airoha1562FotaMgr", "setInputFile()");
        logger.d("Airoha1562FotaMgr", "filePath= " + filePath);
        logger.d("Airoha1562FotaMgr", "type= " + type);
        boolean result = false;
        // A null path fails; a type outside 0 to 2 also returns false without storing anything.
        if (filePath == null) {
            logger.e("Airoha1562FotaMgr", "filePath is null");
            return false;
        }
        if (type >= 0 && type <= 2) {
            result = true;
            if (type == 0) {
                logger.d("Airoha1562FotaMgr", "fota Agent bin: " + filePath);
                agentFile = new File(filePath);
                // File.length() returns 0 for a missing file, so a bad path still returns true and
                // stores a size of 0.
                agentFileSize = agentFile.length();
                logger.d("Airoha1562FotaMgr", "fota Agent bin size: " + agentFileSize);
            } else if (type == 1) {
                logger.d("Airoha1562FotaMgr", "fota Partner bin: " + filePath);
                partnerFile = new File(filePath);
                partnerFileSize = partnerFile.length();
                logger.d("Airoha1562FotaMgr", "fota Partner bin size: " + partnerFileSize);
            } else {
                logger.d("Airoha1562FotaMgr", "fota file system bin: " + filePath);
                fsFile = new File(filePath);
                fsFileSize = fsFile.length();
                logger.d("Airoha1562FotaMgr", "fota file system bin size: " + fsFileSize);
            }
        }
        return result;
    }

    /**
     * Stores the flag and forwards it to listeners; both query paths reset it to false before they
     * start.
     */
    public void setNeedUpdateFileSystem(boolean needUpdateFileSystem) {
        this.needUpdateFileSystem = needUpdateFileSystem;
        logger.d("Airoha1562FotaMgr", "mIsNeedToUpdateFileSystem = " + this.needUpdateFileSystem);
        appListener.notifyNeedUpdateFileSystem(this.needUpdateFileSystem);
    }

    public void setPartnerFotaMode(byte mode) {
        partnerFotaMode = mode;
    }

    public void addFotaListener(String key, FotaListener listener) {
        appListener.addListener(key, listener);
    }

    /**
     * Same layout as parseAgentVersionInfo, but the results go to the partner fields of
     * dualFotaInfo.
     */
    public void parsePartnerVersionInfo(byte[] data) {
        if (data.length > 20) {
            byte[] header = new byte[6];
            System.arraycopy(data, 0, header, 0, 6);
            byte[] date = new byte[3];
            System.arraycopy(data, 6, date, 0, 3);
            byte[] buildVersion = new byte[20];
            System.arraycopy(data, 9, buildVersion, 0, 20);
            byte[] fwVersion = new byte[20];
            System.arraycopy(data, 29, fwVersion, 0, 20);
            String buildHex = HexUtil.toSpacedHexString(buildVersion).replace(" ", "");
            dualFotaInfo.partnerBuildVersion = HexUtil.hexToAscii(buildHex);
            String fwHex = HexUtil.toSpacedHexString(fwVersion).replace(" ", "");
            dualFotaInfo.partnerFwVersion = HexUtil.hexToAscii(fwHex);
            dualFotaInfo.partnerBuildDate = date[0] + 2000 + "/" + (int) date[1] + "/" + (int) date[2];
            HexUtil.bytesToUnsignedShort(header[3], header[2]);
            HexUtil.bytesToUnsignedShort(header[5], header[4]);
        } else {
            String fwHex = HexUtil.toSpacedHexString(data).replace(" ", "");
            dualFotaInfo.partnerFwVersion = HexUtil.hexToAscii(fwHex);
        }
    }

    /**
     * Each side has its own map, created on first use; a repeated key keeps only the newest data.
     */
    public void putDataCache(String key, byte[] data, boolean isAgent) {
        ConcurrentHashMap<String, byte[]> map;
        if (isAgent) {
            if (agentDataCache == null) {
                agentDataCache = new ConcurrentHashMap<>();
            }
            if (agentDataCache.containsKey(key)) {
                agentDataCache.remove(key);
            }
            map = agentDataCache;
        } else {
            if (partnerDataCache == null) {
                partnerDataCache = new ConcurrentHashMap<>();
            }
            if (partnerDataCache.containsKey(key)) {
                partnerDataCache.remove(key);
            }
            map = partnerDataCache;
        }
        map.put(key, data);
    }

    public void setPartnerFsVersion(byte[] data) {
        partnerFsVersion = data.length == 0 ? "Empty" : HexUtil.hexToAscii(HexUtil.toSpacedHexString(data).replace(" ", ""));
        appListener.notifyFsVersion(DeviceRole2.PARTNER, partnerFsVersion);
    }

    public void cancelDualFota() {
        cancelDualFota((byte) 0);
    }

    public void setPartnerVersion(byte[] data) {
        partnerVersion = HexUtil.hexToAscii(HexUtil.toSpacedHexString(data).replace(" ", ""));
    }

    /**
     * Unlike sendCancelCmdByReason, this stops through the queue: after cleanForStop empties it,
     * stop commands for partner then agent, plus resets outside TWS mode, run as ordinary stages
     * and wait for replies.
     */
    public void cancelDualFota(byte stopReason) {
        logger.d("Airoha1562FotaMgr", "cancelDualFota(): stopReason" + (int) stopReason);
        cleanForStop();
        if (currentStage != null) {
            currentStage.stop();
        }
        byte[] data = {(byte) 0xff};
        stageQueue.offer(new StopPartnerCommand(this, data, stopReason));
        stageQueue.offer(new StopCommand(this, data, stopReason));
        if (!isTwsMode()) {
            stageQueue.offer(new PartnerResetCommand(this));
            stageQueue.offer(new ResetCommand(this));
        }
        hostConnection.cancelSchedule("LorvevelFOTA");
        startQueuedStages();
    }

    /**
     * Any earlier timer is cancelled first, then a new one fires DelayedCmdTask once after delay
     * milliseconds.
     */
    public void startDelayedCmdTimer(int delay) {
        logger.d("Airoha1562FotaMgr", "startDelayedCmdTimer");
        synchronized (delayTimerLock) {
            stopDelayedCmdTimer();
            logger.d("Airoha1562FotaMgr", "new mTimerForDelayedCmd");
            delayedCmdTimer = new Timer();
            DelayedCmdTask task = new DelayedCmdTask();
            delayedCmdTimerTask = task;
            delayedCmdTimer.schedule(task, delay);
        }
    }

    public void cancelSingleFota() {
        cancelSingleFota((byte) 0);
    }

    /**
     * Applies the config to the shared FotaStage pacing and to this manager, then dispatches on
     * action; RestoreNewFileSystem uses agentFilePath as the file-system image, and any other
     * action starts nothing.
     */
    public void startDualFota(String agentFilePath, String partnerFilePath, DualConfig config) {
        logger.d("Airoha1562FotaMgr", "startDualFota()");
        FotaStage.setPollCount(config.pollCount);
        FotaStage.setMaxPollCount(config.maxPollCount);
        FotaStage.fotaRunning = false;
        packetSize = config.packetSize;
        dualConfig.packetSize = packetSize;
        dualMode = true;
        fotaPending = false;
        FotaStage.sentCmdCount = 0;
        FotaAction action = config.action;
        if (action == FotaAction.StartFota) {
            startDualFotaUpdate(agentFilePath, partnerFilePath);
            return;
        }
        if (action == FotaAction.RestoreNewFileSystem) {
            startDualFsUpdate(agentFilePath, true);
            return;
        }
        if (action == FotaAction.UpdateNvr) {
            startDualNvr(agentFilePath, partnerFilePath);
        }
    }

    /**
     * Single-side counterpart of cancelDualFota: a stop with the given reason, then a reset
     * outside TWS mode, queued as stages.
     */
    public void cancelSingleFota(byte stopReason) {
        logger.d("Airoha1562FotaMgr", "cancelSingleFota(): stopReason" + (int) stopReason);
        cleanForStop();
        if (currentStage != null) {
            currentStage.stop();
        }
        byte[] data = {(byte) 0xff};
        stageQueue.offer(new StopCommand(this, data, stopReason));
        if (!isTwsMode()) {
            stageQueue.offer(new ResetCommand(this));
        }
        hostConnection.cancelSchedule("LorvevelFOTA");
        startQueuedStages();
    }

    /**
     * Requires a non-empty queue; it raises updating, records the total and starts the first
     * stage, and later stages are started by the reply handler.
     */
    protected void startQueuedStages() {
        updating = true;
        totalStageCount = stageQueue.size();
        completedStageCount = 0;
        currentStage = stageQueue.poll();
        currentStage.start();
    }

    /**
     * Runs under cmdLock so it cannot interleave with a reply being handled; currentStage itself
     * is left in place.
     */
    protected void cleanForStop() {
        logger.d("Airoha1562FotaMgr", "cleanForStop()");
        synchronized (cmdLock) {
            stopDelayedCmdTimer();
            stopRspTimer();
            if (stageQueue != null) {
                stageQueue.clear();
            }
        }
    }

    /**
     * 6000 ms is the default wait; onHostInitialized uses a shorter 2000 ms.
     */
    public void startDefaultRspTimer() {
        startRspTimer(6000);
    }

    /**
     * Replaces any pending timeout; after timeout milliseconds RspTimeoutTask retries or cancels
     * the current stage.
     */
    public void startRspTimer(int timeout) {
        logger.d("Airoha1562FotaMgr", "startRspTimer");
        synchronized (rspTimerLock) {
            stopRspTimer();
            logger.d("Airoha1562FotaMgr", "new mTimerForRspTimeout");
            rspTimer = new Timer();
            RspTimeoutTask task = new RspTimeoutTask();
            rspTimerTask = task;
            rspTimer.schedule(task, timeout);
        }
    }

    /**
     * Integrity check then commit for the last single target; it starts the first stage directly
     * instead of through startQueuedStages, so updating is left as it was.
     */
    public void startSingleCommit() {
        logger.d("Airoha1562FotaMgr", "startSingleCommit");
        resetStageQueue();
        FotaStage.sentCmdCount = 0;
        if (activeTarget == DeviceRole2.PARTNER) {
            stageQueue.offer(new PartnerSyncCommand(this));
            stageQueue.offer(new PartnerCheckIntegrityCommand(this));
            stageQueue.offer(new PartnerCommitCommand(this));
        } else {
            stageQueue.offer(new GetBatteryCommand(this));
            stageQueue.offer(new CheckIntegrityCommand(this));
            stageQueue.offer(new CommitCommand(this));
        }
        totalStageCount = stageQueue.size();
        currentStage = stageQueue.poll();
        currentStage.start();
    }

    public void startSingleCommit(int packetSize) {
        this.packetSize = packetSize;
        startSingleCommit();
    }

    /**
     * Returns whether a sequence was started: file errors give false, UpdateNvr needs at least one
     * parsed entry, and any other action gives false.
     */
    public boolean startSingleFota(String filePath, SingleConfig config, byte target) {
        logger.d("Airoha1562FotaMgr", "startSingleFota()");
        FotaStage.setPollCount(config.pollCount);
        FotaStage.setMaxPollCount(config.maxPollCount);
        FotaStage.fotaRunning = false;
        packetSize = config.packetSize;
        dualConfig.packetSize = packetSize;
        dualMode = false;
        fotaPending = false;
        FotaStage.sentCmdCount = 0;
        FotaStep action = config.action;
        if (action == FotaStep.StartFota) {
            return startSingleFotaUpdate(filePath, target);
        }
        if (action == FotaStep.RestoreNewFileSystem) {
            return startSingleFsUpdate(filePath, true, target);
        }
        return action == FotaStep.UpdateNvr && startSingleNvr(filePath, target) != 0;
    }

    /**
     * Partner file-system update that mirrors queueAgentFotaCommands with partner commands and the
     * same skip graph, opening with its own partner init and reading fsFile through
     * getFsInputStream.
     */
    protected void queuePartnerFotaCommands() {
        stageQueue.offer(new PartnerInitCommand(this));
        stageQueue.offer(new PartnerQueryPartitionCommand(this, createPartnerTargets()));
        FotaStage compareStage = new PartnerCompareStage(this, getFsInputStream());
        FotaStage programStage = new PartnerProgramStage(this);
        PartnerLockUnlockCommand lockCommand = new PartnerLockUnlockCommand(this, false);
        PartnerEraseCommand eraseCommand = new PartnerEraseCommand(this);
        PartnerTwsTask twsTask = new PartnerTwsTask(this);

        compareStage.addCommand(FotaStageContract.SkipType.Compare_stages, programStage);
        compareStage.addCommand(FotaStageContract.SkipType.CompareErase_stages, programStage);
        compareStage.addCommand(FotaStageContract.SkipType.CompareErase_stages, eraseCommand);
        programStage.addCommand(FotaStageContract.SkipType.Erase_stages, eraseCommand);
        programStage.addCommand(FotaStageContract.SkipType.All_stages, eraseCommand);
        programStage.addCommand(FotaStageContract.SkipType.All_stages, twsTask);

        byte[] data = {(byte) 0xff};
        stageQueue.offer(new PartnerFotaStartCommand(this, data));
        stageQueue.offer(compareStage);
        stageQueue.offer(programStage);
        stageQueue.offer(lockCommand);
        stageQueue.offer(eraseCommand);
        stageQueue.offer(twsTask);
        stageQueue.offer(new PartnerGattTask(this, fsFile));
    }

    /**
     * Transaction start and detach-reset for the last single target, after a sync or battery
     * command; started directly, like startSingleCommit.
     */
    public void startSingleReset() {
        logger.d("Airoha1562FotaMgr", "startSingleReset");
        resetStageQueue();
        FotaStage.sentCmdCount = 0;
        if (activeTarget == DeviceRole2.PARTNER) {
            stageQueue.offer(new PartnerSyncCommand(this));
            stageQueue.offer(new PartnerTransactionCommand(this));
            stageQueue.offer(new PartnerDetachResetCommand(this));
        } else {
            stageQueue.offer(new GetBatteryCommand(this));
            stageQueue.offer(new StartTransactionCommand(this));
            stageQueue.offer(new DetachResetCommand(this));
        }
        totalStageCount = stageQueue.size();
        currentStage = stageQueue.poll();
        currentStage.start();
    }

    /**
     * Partner firmware update from partnerFile that mirrors queueAgentSingleFota with partner
     * commands, ending with set-size 785; partnerFile must be set first.
     */
    protected void queuePartnerSingleFota() {
        stageQueue.offer(new PartnerInitCommand(this));
        stageQueue.offer(new PartnerQueryPartitionCommand(this, createAgentTargets()));
        FotaStage compareStage = new PartnerCompareStage(this, openPartnerStream());
        FotaStage programStage = new PartnerProgramStage(this);
        PartnerLockUnlockCommand lockCommand = new PartnerLockUnlockCommand(this, false);
        PartnerTransactionCommand startCommand = new PartnerTransactionCommand(this);
        PartnerEraseCommand eraseCommand = new PartnerEraseCommand(this);
        PartnerTwsTask twsTask = new PartnerTwsTask(this);
        PartnerCheckIntegrityCommand integrityCommand = new PartnerCheckIntegrityCommand(this);
        PartnerSetSizeCommand setSizeCommand = new PartnerSetSizeCommand(this, 785);

        compareStage.addCommand(FotaStageContract.SkipType.Compare_stages, programStage);
        compareStage.addCommand(FotaStageContract.SkipType.CompareErase_stages, programStage);
        compareStage.addCommand(FotaStageContract.SkipType.CompareErase_stages, eraseCommand);
        programStage.addCommand(FotaStageContract.SkipType.Erase_stages, eraseCommand);
        programStage.addCommand(FotaStageContract.SkipType.All_stages, eraseCommand);
        programStage.addCommand(FotaStageContract.SkipType.All_stages, twsTask);

        byte[] data = {(byte) 0xff};
        stageQueue.offer(new PartnerFotaStartCommand(this, data));
        stageQueue.offer(startCommand);
        stageQueue.offer(compareStage);
        stageQueue.offer(programStage);
        stageQueue.offer(lockCommand);
        stageQueue.offer(eraseCommand);
        stageQueue.offer(twsTask);
        stageQueue.offer(integrityCommand);
        stageQueue.offer(setSizeCommand);
    }

    public void startSingleReset(int packetSize) {
        this.packetSize = packetSize;
        startSingleReset();
    }

    /**
     * Commits both sides: partner sync and agent battery, both integrity checks, then the partner
     * commit before the agent commit.
     */
    protected void startTwsCommit() {
        logger.d("Airoha1562FotaMgr", "startTwsCommit");
        resetStageQueue();
        FotaStage.sentCmdCount = 0;
        stageQueue.offer(new PartnerSyncCommand(this));
        stageQueue.offer(new GetBatteryCommand(this));
        stageQueue.offer(new PartnerCheckIntegrityCommand(this));
        stageQueue.offer(new CheckIntegrityCommand(this));
        stageQueue.offer(new PartnerCommitCommand(this));
        stageQueue.offer(new CommitCommand(this));
        startQueuedStages();
    }

    protected void startTwsCommit(int packetSize) {
        this.packetSize = packetSize;
        startTwsCommit();
    }

    /**
     * Same ordering for reset: partner transaction before agent, then partner detach-reset before
     * agent.
     */
    protected void startTwsReset() {
        logger.d("Airoha1562FotaMgr", "startTwsReset");
        resetStageQueue();
        FotaStage.sentCmdCount = 0;
        stageQueue.offer(new PartnerSyncCommand(this));
        stageQueue.offer(new GetBatteryCommand(this));
        stageQueue.offer(new PartnerTransactionCommand(this));
        stageQueue.offer(new StartTransactionCommand(this));
        stageQueue.offer(new PartnerDetachResetCommand(this));
        stageQueue.offer(new DetachResetCommand(this));
        startQueuedStages();
    }

    /**
     * Unregisters both listeners by the key the constructor used and clears every listener held by
     * appListener.
     */
    public void destroy() {
        logger.d("Airoha1562FotaMgr", "destroy()");
        if (hostConnection != null) {
            hostConnection.removeCommandListener("Airoha1562FotaMgr");
            hostConnection.removeHostListener("Airoha1562FotaMgr");
        }
        appListener.clearListeners();
    }

    protected void startTwsReset(int packetSize) {
        this.packetSize = packetSize;
        startTwsReset();
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public InputStream openAgentStream() {
        try {
            this.agentStream = new FileInputStream(agentFile);
        } catch (FileNotFoundException e) {
            appListener.notifyAppListenerError(AgentCommand.None, FotaStatus2.EXCEPTION, e.getMessage());
            return null;
        }
        return this.agentStream;
    }

    public DualConfig getDualConfig() {
        return dualConfig;
    }

    /**
     * Needs both paths non-empty, otherwise it returns 0 and starts nothing. Agent writes are
     * queued before partner writes, and each side's detach-reset is added only if its file gave
     * entries, partner first; the result is the entry count of both files together.
     */
    public int startDualNvr(String agentNvrPath, String partnerNvrPath) {
        int nvrCount = 0;
        if (agentNvrPath != null && !agentNvrPath.isEmpty() && partnerNvrPath != null && !partnerNvrPath.isEmpty()) {
            resetStageQueue();
            stageQueue.offer(new PartnerInitCommand(this));
            ConfigFileParser agentParser = new ConfigFileParser(agentNvrPath);
            agentParser.load();
            List<ConfigEntry> agentEntries = agentParser.getEntries();
            if (agentEntries != null) {
                if (!isTwsMode()) {
                    stageQueue.offer(new DetachCommand(this));
                }
                for (ConfigEntry nvrEntry : agentEntries) {
                    stageQueue.offer(new SetLengthCommand(this, (short) nvrEntry.getValueBytes().length));
                    stageQueue.offer(new WriteDataCommand(this, nvrEntry.getKeyAsInt(), nvrEntry.getValueBytes()));
                    nvrCount++;
                }
            }
            ConfigFileParser partnerParser = new ConfigFileParser(partnerNvrPath);
            partnerParser.load();
            List<ConfigEntry> partnerEntries = partnerParser.getEntries();
            if (partnerEntries != null) {
                if (!isTwsMode()) {
                    stageQueue.offer(new PartnerDetachCommand(this));
                }
                for (ConfigEntry nvrEntry : partnerEntries) {
                    stageQueue.offer(new PartnerSetLengthCommand(this, (short) nvrEntry.getValueBytes().length));
                    stageQueue.offer(new PartnerWriteDataCommand(this, nvrEntry.getKeyAsInt(), nvrEntry.getValueBytes()));
                    nvrCount++;
                }
            }
            if (partnerEntries != null) {
                stageQueue.offer(new PartnerDetachResetCommand(this));
            }
            if (agentEntries != null) {
                stageQueue.offer(new DetachResetCommand(this));
            }
            startQueuedStages();
        }
        return nvrCount;
    }

    // 回包超时：重试当前阶段，或达到上限后取消升级
    class RspTimeoutTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer's own thread; scheduled transmits are dropped before anything else
            // is decided.
            hostConnection.cancelSchedule("LorvevelFOTA");
            // With the link down nothing is retried, and onHostDisconnected handles that case.
            if (!hostConnection.isConnected()) {
                logger.d("Airoha1562FotaMgr", "disconnected");
                return;
            }
            logger.d("Airoha1562FotaMgr", "start to check cmds need retry");
            if (currentStage == null) {
                return;
            }
            // Stop stages are never retried; any other stage is resent until its retry limit,
            // after which the update is cancelled with reason 2.
            if (!(currentStage instanceof StopCommand) && !(currentStage instanceof StopPartnerCommand)) {
                if (currentStage.isRetryUpToLimit()) {
                    FotaStage.active = false;
                    appListener.notifyError(currentStage.getResponseType(), currentStage.getResponseCode());
                    sendCancelCmdByReason((byte) 2);
                    updating = false;
                } else {
                    // A resend starts again from a zero in-flight count.
                    FotaStage.sentCmdCount = 0;
                    currentStage.prePoolCmdQueue();
                }
                return;
            }
            // A stop command that got no reply ends the update with an error report and no further
            // stop attempt.
            appListener.notifyError(currentStage.getResponseType(), currentStage.getResponseCode());
            hostConnection.cancelSchedule("LorvevelFOTA");
            updating = false;
        }
    }

    /**
     * Fires once for each startDelayedCmdTimer call and sends the next command of a stage that
     * reported busy.
     */
    class DelayedCmdTask extends TimerTask {
        @Override
        public void run() {
            logger.d("Airoha1562FotaMgr", "DelayedCmdTask()");
            // Takes cmdLock so the send cannot overlap reply handling.
            synchronized (cmdLock) {
                if (currentStage != null) {
                    logger.d("Airoha1562FotaMgr", currentStage.getClass().getSimpleName() + ": send next cmd");
                    currentStage.prePoolCmdQueue();
                } else {
                    appListener.notifyError(AgentCommand.None, FotaStatus2.INTERRUPTED);
                }
                // Cancelling its own Timer from inside the task is allowed and makes this its last
                // run; clearing the fields lets pacing be armed again.
                stopDelayedCmdTimer();
            }
        }
    }
}
