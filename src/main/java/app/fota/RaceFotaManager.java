/*
 * Runs a firmware update over a host link as a queue of stages, either for one device or for an
 * agent and partner pair. Each start method fills stagesQueue, links stages to the later stages
 * they may skip, and starts the first stage. packetListener then takes every incoming packet under
 * mainLock, hands it to the current stage, and moves to the next stage when that stage completes.
 * Response timers, a polling long-packet thread and a delayed cancel task retry, skip or cancel
 * stages, while connectionListener resumes a commit, role switch or running update after the link
 * comes back. Flags such as doingCommit, doingRoleSwitch and cancelPending are shared by all these
 * paths.
 */
package app.fota;

import android.content.Context;
import android.os.Handler;

import com.lorvevel.liblogger.LorvevelLogger;

import lorvevel.host.AbstractHost;
import lorvevel.host.HostDataListener;
import lorvevel.host.HostStateListener;
import lorvevel.host.TxScheduler;

import app.manager.DeviceManager;
import app.fota.stage.CheckIntegrityStage;
import app.fota.stage.ComparePartitionStage;
import app.fota.stage.CommitStage;
import app.fota.stage.EraseStage;
import app.fota.stage.GetEraseStatusStage;
import app.fota.stage.QueryPartitionInfoStage;
import app.fota.stage.QueryStateStage;
import app.fota.stage.StartTransactionStage;
import app.fota.stage.WriteStage;
import app.fota.stage.WriteStateStage;

import app.fota.tws.EraseFlashStage;
import app.fota.tws.PartitionEraseStatusStage;
import app.fota.tws.TwsComparePartitionStep;
import app.fota.tws.TwsWriteFlashStage;
import app.fota.tws.RoleSwitchStage;
import app.fota.tws.TwsCommitStage;
import app.fota.tws.TwsPrepareStage;
import app.fota.tws.TwsPartitionStage;
import app.fota.tws.QueryRecipientStage;
import app.fota.tws.RecipientStage;
import app.fota.tws.TwsFinishStage;
import app.fota.tws.TwsEraseCheckStage;

import app.fota.util.HexUtil;

import app.packet.Packet;

import app.role.DeviceRole2;

import app.fota.config.DualConfig;
import app.fota.config.SingleConfig;

import app.fota.action.DualAction;
import app.fota.action.SingleAction;

import app.fota.core.CancelStage;
import app.fota.FotaStage;
import app.fota.core.InitStateStage;
import app.fota.core.ResumeCheckStage;
import app.fota.StageSkip;
import app.fota.StageSkip.SkipType;

import parser.ConfigKeys;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class RaceFotaManager {
    /**
     * Role passed with every stage progress report. The cancel task and resumeCommit set it back
     * to AGENT. Because it is static, every manager instance shares it.
     */
    public static DeviceRole2 defaultDevice = DeviceRole2.AGENT;
    /**
     * Set in onHostConnected from the DeviceManager, so it is null until the first connection;
     * destroy checks for that.
     */
    protected AbstractHost transport;
    protected Context context;

    protected LorvevelLogger logger;
    /**
     * Receivers for every notify method. setCommandListener adds them, nothing in this class
     * removes them, and null entries are skipped when notifying.
     */
    private LinkedList<FotaCommandListener> listeners;
    /**
     * Set from the queue size when a run starts. completedStageCount counts finished stages plus
     * any skipped ones, so a single skip can move it forward by several at once.
     */
    protected int totalStageCount;
    protected int completedStageCount;
    /**
     * Only stored and returned by setSkipType and getSkipType; stage completion uses each stage's
     * own getSkipType instead.
     */
    private StageSkip.SkipType skipType;
    /**
     * Holds the stages still to run. renewStageQueue replaces it at each start and regenStageQueue
     * replaces it on a skip, so code should read the field again rather than keep a reference to
     * it.
     */
    protected Queue<StageSkip> stagesQueue;
    /**
     * The stage whose responses are being matched. It is null before a start, after a disconnect
     * or restart, and once the last stage has been polled.
     */
    protected StageSkip currentStage;
    /**
     * Firmware image sources that the stages read through getAgentStream and getPartnerStream. For
     * a dual update without a partner image, both streams carry the agent image.
     */
    protected InputStream agentStream;
    protected InputStream partnerStream;
    protected String hostName;
    /**
     * Stays 0xFFFF until onAgentState stores the two-byte state the device reports;
     * agentQueryState and partnerQueryState likewise wait for onDualQueryState.
     */
    protected int agentState = 0xFFFF;
    protected int agentQueryState = 0xFFFF;
    protected int partnerQueryState = 0xFFFF;

    /**
     * Chooses the reason byte in sendAbortCmd and the target given to CancelStage; cancelFota
     * records the value it was given.
     */
    protected boolean dualTarget = false;

    /**
     * Defaults to 50 and is replaced by the threshold passed to a commit.
     */
    protected int batteryThreshold;

    protected SingleConfig singleConfig;
    protected DualConfig dualConfig;
    /**
     * Both sizes default to 255 until setAgentMaxSize or setPartnerMaxSize changes them; this
     * class only stores and returns them.
     */
    private int agentMaxSize;
    private int partnerMaxSize;
    private int agentVersion;
    private int partnerVersion;

    private byte agentTxPower;
    private byte agentFlag;
    private byte fotaType;
    /**
     * respTimeoutMs (9000) is the wait before a retry once a stage has sent all its commands.
     * longPacketTimeoutMs (3500) is how long LongPacketTimer waits per round.
     */
    private int respTimeoutMs;
    private int longPacketTimeoutMs;
    /**
     * Limit on outstanding commands in long packet mode: LongPacketTimer sends one more only while
     * the stage waits on fewer responses than this.
     */
    private int packetCmdCount;
    private int maxRetryCount;
    protected boolean retryEnabled;
    /**
     * retryTimer and responseTimer both fire RetryTask, and cancelRetryTimers cancels them
     * together under timerLock. cancelTimer fires CancelFotaTask.
     */
    private Timer retryTimer;
    private Timer responseTimer;
    private Timer cancelTimer;
    public final int defaultTimeoutMs = 5000;// ms
    final int lockTimeoutMs = 3000; // ms
    /**
     * mainLock serializes packet handling, timerLock guards the two retry timers, and
     * longPacketLock guards longPacketTimer. Each lock is taken with a quick try followed by a
     * timed wait, and the guarded work is skipped if the wait runs out.
     */
    public ReentrantLock mainLock;
    ReentrantLock timerLock;

    ReentrantLock longPacketLock;
    /**
     * Agent side saved when a role switch starts; a change away from it in onAgentRightChanged
     * ends the switch.
     */
    private boolean lastAgentRight;
    private boolean cancelled;

    /**
     * Set when a cancel is requested during a role switch. The delayed cancel task then sends
     * nothing, and onHostInitialized sends the cancel once the link is back.
     */
    protected boolean cancelPending;

    protected DeviceManager host;

    /**
     * True from startRoleSwitch until a role-switch-done packet, an agent side change or host
     * reinitialization clears it. While it is true, a timeout restarts the update instead of
     * retrying the stage.
     */
    protected boolean doingRoleSwitch;
    private boolean longPacketMode;
    private LongPacketTimer longPacketTimer;

    private boolean pendingFlag;
    private boolean agentRight;
    protected boolean doingCommit;
    /**
     * Counts commit and role switch starts together; no code in this class resets it after
     * construction. Once it passes 3, a further role switch is refused, and a timeout during a
     * commit or role switch aborts the run.
     */
    protected int rhoOrCommitCount;
    /**
     * Set by packetListener on a device cancel. The version queries and the public start, commit,
     * role switch and cancel-command methods clear it; startSingleResumableFota and
     * startTwsResumableFota called directly do not.
     */
    protected boolean deviceCancelled;
    /**
     * Read when the link drops or reinitializes during a commit: the link is reopened and the
     * commit resumed only when this is true.
     */
    protected boolean commitPending;

    protected boolean singleFotaRunning;
    /**
     * Volatile because the packet, timer and link threads all read it. startStageQueue sets it. It
     * is cleared when the last stage finishes, when retries end the run, on link loss or error,
     * and by destroy.
     */
    protected volatile boolean fotaRunning;
    protected DualAction actingDualAction;
    protected SingleAction actingSingleAction;
    private byte fotaMode;
    private String agentInfo;
    private String partnerInfo;

    /**
     * Sets defaults and creates the three locks. transport stays null until onHostConnected, so
     * nothing can be sent before the link connects.
     */
    public RaceFotaManager(DeviceManager host_) {
        logger = LorvevelLogger.getInstance();
        batteryThreshold = 50;
        rhoOrCommitCount = 0;
        singleFotaRunning = false;
        singleConfig = new SingleConfig();
        dualConfig = new DualConfig();
        agentMaxSize = 255 ;
        partnerMaxSize = 255;
        agentTxPower = (byte) 0xFF;
        agentFlag = (byte) 0xFF;
        fotaType = 0;
        pendingFlag = false;
        respTimeoutMs = 9000;
        longPacketTimeoutMs = 3500;
        longPacketMode = false;
        packetCmdCount = 1;
        maxRetryCount = 10;
        retryEnabled = true;
        doingRoleSwitch = false;
        cancelled = false;
        doingCommit = false;
        fotaRunning = false;
        deviceCancelled = false;
        cancelPending = false;
        commitPending = false;
        actingDualAction = DualAction.UNKNOWN;
        actingSingleAction = SingleAction.UNKNOWN;
        fotaMode = 1;
        agentRight = false;

        mainLock = new ReentrantLock();
        timerLock = new ReentrantLock();
        longPacketLock = new ReentrantLock();
        context = host_.getContext();
        initialize(host_);
    }

    private void initialize(DeviceManager deviceManager) {
        this.host = deviceManager;
        this.listeners = new LinkedList<>();
    }

    /**
     * The callback returns true when a packet was consumed and false when it was dropped. A packet
     * is dropped when the lock wait times out, when deviceCancelled is set, when the debug flag
     * bit is missing, or when no stage expects it. An exception is logged and counted as consumed.
     */
    protected HostDataListener packetListener = new HostDataListener() {

        @Override
        public boolean onHostPacketReceived(byte[] data) {
            int raceId;
            byte raceType;
            try {
                try {
                    // Waits up to defaultTimeoutMs (5000 ms) for the lock, and drops the packet
                    // with false if it cannot get it. The finally block unlocks only when this
                    // thread holds the lock.
                    if (mainLock.tryLock() || mainLock.tryLock(defaultTimeoutMs, TimeUnit.MILLISECONDS)) {
                        // After a device cancel sets deviceCancelled, every later packet is dropped and
                        // the commit and role switch flags are held false until a new start,
                        // commit, role switch or cancel command clears deviceCancelled.
                        if (deviceCancelled) {
                            doingCommit = false;
                            doingRoleSwitch = false;
                            return false;
                        }

                        // The id comes from bytes 4 and 5 and the type from byte 1, so a packet
                        // must be at least 6 bytes long.
                        raceId = HexUtil.bytesToUnsignedShort(data[4 + 1], data[4]);
                        raceType = data[4 - 3];
                        // The role-switch-done check runs before the debug filter, so that packet
                        // is handled whatever its flag byte. It is expected only while
                        // doingRoleSwitch is set. Arriving at any other time ends the update as a
                        // failure and, unless a cancel is already pending, schedules a cancel.
                        if (handleRhoDone(raceId, data, raceType)) {
                            logger.d("LorvevelRaceFotaMgr", "state = RHO Done");
                            cancelRetryTimers();
                            cancelLongPacketTimer();
                            if (doingRoleSwitch) {
                                doingRoleSwitch = false;
                                logger.d("LorvevelRaceFotaMgr", "state = continue FOTA");
                                // The restart runs on another thread, so this handler can return
                                // and release mainLock.
                                restartFotaThread();
                                return true;
                            } else {
                                logger.e("LorvevelRaceFotaMgr", "error = unexpected RHO; stop FOTA!");
                                doingCommit = false;
                                doingRoleSwitch = false;
                                notifyError("unexpected RHO");
                                notifyFailure(FotaStatus2.UNEXPECTED_RHO);
                                if (cancelTimer != null) {
                                    cancelTimer.cancel();
                                    cancelTimer = null;
                                    logger.d("LorvevelRaceFotaMgr", "state = cancel mTimerSendCancelCmd");
                                }
                                notifyError("Stopped unfinished FOTA stages");
                                transport.cancelSchedule("LorvevelFOTA");
                                if (!cancelPending) {
                                    cancelFota(dualTarget);
                                }
                                return false;
                            }
                        }

                        // With debug packets on, only packets whose first byte has bit 0x10 set go
                        // any further.
                        if (Packet.isDebugEnabled()) {
                            if ((data[0] & 16) != 16) {
                                return false;
                            }
                        }

                        // A cancel from the device wins over any stage response, and after it
                        // deviceCancelled blocks further packets.
                        if (handleDeviceCancel(raceId, data, raceType)) {
                            deviceCancelled = true;
                            doingCommit = false;
                            doingRoleSwitch = false;
                            cancelRetryTimers();
                            cancelLongPacketTimer();
                            transport.cancelSchedule("LorvevelFOTA");
                            return true;
                        } else {
                            // With no current stage, or for a response the stage does not expect,
                            // the packet falls through to false.
                            if (currentStage == null) {
                                logger.d("LorvevelRaceFotaMgr", "state = mCurrentStage is null");
                            } else if (currentStage.isExpectedResp(raceId, raceType)) {

                                // A false result from handleResp is treated as a repeated response
                                // and ignored, and the timers are left as they are.
                                if (!currentStage.handleResp(raceId, data, raceType)) {
                                    logger.d("LorvevelRaceFotaMgr", "state = may receive duplicate response; just skip it");
                                    return true;
                                }

                                int completedCount;
                                int totalCount;
                                LinkedList<FotaStage> skippedStages = null;
                                // A stage that stopped itself ends the run. All timers are
                                // stopped, scheduled sends are dropped, and a cancel is scheduled
                                // unless one is already pending.
                                if (currentStage.isStopped()) {
                                    logger.d("LorvevelRaceFotaMgr", "state = " + currentStage.getClass().getSimpleName() + " isStopped");
                                    cancelRetryTimers();
                                    cancelLongPacketTimer();
                                    if (cancelTimer != null) {
                                        cancelTimer.cancel();
                                        cancelTimer = null;
                                        logger.d("LorvevelRaceFotaMgr", "state = cancel mTimerSendCancelCmd");
                                    }
                                    notifyError("Stopped unfinished FOTA stages");
                                    transport.cancelSchedule("LorvevelFOTA");
                                    if (!cancelPending) {
                                        cancelFota(dualTarget);
                                    }
                                    return true;
                                } else {
                                    // A response stops the retry timers; continueStage arms a new
                                    // one when the stage is still waiting.
                                    cancelRetryTimers();
                                    currentStage.isRespStatusSuccess();

                                    // On a stage error the queue is emptied and an abort with
                                    // reason 1 is sent, so no later stage runs.
                                    if (currentStage.isErrorOccurred()) {
                                        logger.d("LorvevelRaceFotaMgr", "state = mCurrentStage isErrorOccurred");
                                        cancelLongPacketTimer();
                                        currentStage.stop();
                                        notifyError(currentStage.getStatus().toString());
                                        notifyFailure(currentStage.getStatus());
                                        transport.cancelSchedule("LorvevelFOTA");
                                        sendAbortCmd((byte) 1);
                                        stagesQueue.clear();
                                        return true;
                                    } else {
                                        completedCount = currentStage.getCompletedTaskCount();
                                        totalCount = currentStage.getTotalTaskCount();
                                        notifyStageProgress(defaultDevice, currentStage, completedCount ,totalCount);
                                        // On completion the count grows by one plus the size of
                                        // the stage's skip list, and the queue may be rebuilt
                                        // without those stages. For example, in the single flow,
                                        // comparePartitionStage finishing with All_stages drops
                                        // five stages. completedStageCount then rises by 6, and
                                        // StartTransactionStage, CheckIntegrityStage,
                                        // WriteStateStage 529 and QueryStateStage remain.
                                        if (currentStage.isCompleted()) {
                                            logger.d("LorvevelRaceFotaMgr", "state = Completed: " + currentStage.getClass().getSimpleName());
                                            cancelLongPacketTimer();
                                            completedStageCount++;
                                            String completedStageName = currentStage.getClass().getSimpleName();
                                            StageSkip.SkipType skip = currentStage.getSkipType();
                                            logger.d("LorvevelRaceFotaMgr", "variable = skipType: " + skip.toString());
                                            if (skip != SkipType.None) {
                                                skippedStages = currentStage.getSkipStages(skip);
                                                if (skippedStages != null) {
                                                    completedStageCount += skippedStages.size();
                                                }
                                            }

                                            // For All_stages without a list, onInterrupted is
                                            // called and the queue is left unchanged. For
                                            // Sinlge_StateUpdate_stages without a list, the queue
                                            // is also kept, and None matches no case. The other
                                            // listed types always go through regenStageQueue,
                                            // which returns the same queue when the list is null.
                                            switch (skip) {
                                                case All_stages:
                                                    if (skippedStages == null) {
                                                        onInterrupted("Interrupted: all partitions are the same, skip the other stages.");
                                                    } else {
                                                        stagesQueue = regenStageQueue(skip);
                                                    }
                                                    break;
                                                case WritePartnerStateCheckIntegrity_stages:
                                                case Compare_stages:
                                                case Erase_stages:
                                                case Program_stages:
                                                case CompareErase_stages:
                                                case Client_Erase_stages:
                                                    stagesQueue = regenStageQueue(skip);
                                                    break;
                                                case Sinlge_StateUpdate_stages:
                                                    if (skippedStages != null) {
                                                        stagesQueue = regenStageQueue(skip);
                                                    }
                                            }
                                            // An empty queue here means the run has finished:
                                            // listeners get the last stage's name and fotaRunning
                                            // goes false.
                                            currentStage = stagesQueue.poll();
                                            if (currentStage != null) {
                                                notifyStatus("Started: " + currentStage.getClass().getSimpleName());
                                                currentStage.start();
                                            } else {
                                                notifyCompleted("Completed:" + completedStageName);
                                                fotaRunning = false;
                                            }
                                            transport.cancelSchedule("LorvevelFOTA");
                                        } else {
                                            // A stage that is not complete goes to continueStage,
                                            // which decides whether to send its next command or
                                            // keep waiting.
                                            continueStage(raceType);
                                        }
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                    return false;
                } catch (Exception ex) {
                    logger.e(ex);
                    return true;
                }
            } finally {
                if (mainLock.isHeldByCurrentThread()) {
                    mainLock.unlock();
                }
            }
        }

        @Override
        public void onHostScheduleTimeout(TxScheduler.TxData txData) {
            if (currentStage != null) {
                if (RaceFotaManager.this.isLongPacketMode()) {
                    RaceFotaManager.this.startLongPacketTimer();
                } else {
                    RaceFotaManager.this.retryCurrentStage();
                }

            }
        }
    };

    /**
     * After 100 ms on a new thread, empties the queue, drops the current stage and calls
     * onRestartFota. The caller, which may hold mainLock or be running on a timer thread, is not
     * blocked by the restart.
     */
    private void restartFotaThread() {
        Thread restartThread = new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(100L);
                } catch (Exception ex) {
                    logger.e(ex);
                }
                if (stagesQueue != null) {
                    stagesQueue.clear();
                    currentStage = null;
                }
                onRestartFota();
            }
        });
        restartThread.start();
    }

    /**
     * Handles a type 0x5A packet with id 0x1C03, where bytes 6, 7 and 8 are sender, recipient and
     * reason. It answers with a type 0x5B packet holding one zero byte, stops the stage and
     * empties the queue. It then sends a type 0x5D packet echoing the three bytes. Returns true
     * only for this packet.
     */
    private boolean handleDeviceCancel(int id, byte[] pkt, int type) {
        boolean res = false;

        if (type == 0x5A && id == 0x1C03) {
            // DeviceCancelled
            String cancelInfo = String.format("sender:%02X; recipient:%02X; reason:%02X",
                    pkt[6], pkt[7], pkt[8]);
            logger.d("LorvevelRaceFotaMgr", "notify = Device Cancel FOTA, race_id = 0x"
                    + HexUtil.shortToHex((short) id) + ", race_type = 0x"
                    + HexUtil.toHexByte((byte) type) + ", variable = " + cancelInfo);

            notifyError(cancelInfo);
            Packet packet = new Packet(((byte) 0x5B), 0x1C03, new byte[]{0x00});
            transport.sendPacket(packet.buildDefaultPacket());

            if (currentStage != null) {
                currentStage.stop();
            }
            stagesQueue.clear();

            packet = new Packet(((byte) 0x5D), 0x1C03, new byte[] {pkt[6], pkt[7], pkt[8]});
            transport.sendPacket(packet.buildDefaultPacket());
            // Reasons 0x00 to 0x04 each map to their own failure status; for example, 0x03 reports
            // Device_Cancelled_PartnerLoss. Any other value gives the unknown-reason status.
            switch (pkt[8]) {
                case 0x00:
                    notifyFailure(FotaStatus2.DEVICE_CANCELLED);
                    break;
                case 0x01:
                    notifyFailure(FotaStatus2.Device_Cancelled_FOTA_FAIL);
                    break;
                case 0x02:
                    notifyFailure(FotaStatus2.Device_Cancelled_FOTA_TIMEOUT);
                    break;
                case 0x03:
                    notifyFailure(FotaStatus2.Device_Cancelled_PartnerLoss);
                    break;
                case 0x04:
                    notifyFailure(FotaStatus2.Device_Cancelled_FOTA_NOT_ALLOWED);
                    break;
                default:
                    notifyFailure(FotaStatus2.FotaCanceled_ByDevice_UnKnownReason);

            }
            res = true;
        }

        return res;
    }

    /**
     * Accepts only type 0x5A with id 0x900 and a module field of 0x14 in bytes 6 and 7; byte 8 is
     * the result and byte 9 the agent channel. Only a zero result calls onRhoFinished and returns
     * true. A nonzero result returns false, so the packet continues through the normal stage path.
     */
    private boolean handleRhoDone(int id, byte[] pkt, int type) {
        boolean res = false;
        if (type != 0x5A || id != 0x900) {
            return res;
        }

        if (HexUtil.bytesToShort(pkt[7], pkt[6]) != 0x14) {
            logger.d("LorvevelRaceFotaMgr", "state = module is not 20");
            return res;
        }
        byte result = pkt[8];
        byte agentChannel = pkt[9];
        logger.d("LorvevelRaceFotaMgr",
                "notify = RhoDone, race_id = 0x" + HexUtil.shortToHex((short) id)
                        + ", race_type = 0x" + HexUtil.toHexByte((byte) type) + ", variable = result: "
                        + HexUtil.toHexByte(result) + "; agentChannel: " + HexUtil.toHexByte(agentChannel));

        if (result == 0) {
            onRhoFinished();
            res = true;
        }
        return res;
    }

    protected void stopPingTimerTask() {
        throw null;
    }

    private void notifyAgentRight(boolean isRight) {
        logger.d("LorvevelRaceFotaMgr", "function = notifyAgentIsRight(" + isRight + ")");
        Iterator iterator = this.listeners.iterator();

        while (iterator.hasNext()) {
            FotaCommandListener listener = (FotaCommandListener) iterator.next();
            if (listener != null) {
                listener.onAgentChannelReceived(isRight);
            }
        }

    }

    /**
     * Tells each non-null listener in the order they were added; the other notify methods use the
     * same loop.
     */
    private void notifyCompleted(String message) {
        logger.d("LorvevelRaceFotaMgr", "function = notifyAppListenerCompleted(" + message + ")");
        Iterator iterator = this.listeners.iterator();

        while (iterator.hasNext()) {
            FotaCommandListener listener = (FotaCommandListener) iterator.next();
            if (listener != null) {
                listener.onCompleted(message);
            }
        }

    }

    /**
     * Passes the role id, the hex text and the numeric state to each listener.
     */
    private void notifyAgentState(byte role, String state, int stateValue) {
        Iterator iterator = this.listeners.iterator();

        while (iterator.hasNext()) {
            FotaCommandListener listener = (FotaCommandListener) iterator.next();
            if (listener != null) {
                listener.onFotaState(role, state, stateValue);
            }
        }

    }

    /**
     * startRespTimer calls this while already holding timerLock, so the lock is taken a second
     * time. ReentrantLock counts holds, so the single unlock in finally leaves the caller's hold
     * in place. If the lock cannot be had within 3000 ms, the timers keep running.
     */
    void cancelRetryTimers() {
        try {
            if (this.timerLock.tryLock() || this.timerLock.tryLock(3000, TimeUnit.MILLISECONDS)) {
                if (this.retryTimer != null) {
                    this.retryTimer.cancel();
                    this.retryTimer = null;
                    this.logger.d("LorvevelRaceFotaMgr", "timer = cancel mTimerForRetryTask");
                }

                if (this.responseTimer != null) {
                    this.responseTimer.cancel();
                    this.responseTimer = null;
                    this.logger.d("LorvevelRaceFotaMgr", "timer = cancel mTimerForRspTimeout");
                }
            }
        } catch (Exception ex) {
            this.logger.e(ex);
        } finally {
            if (this.timerLock.isHeldByCurrentThread()) {
                this.timerLock.unlock();
            }
        }

    }

    /**
     * Does nothing while the link is closed or no stage is set. A CancelStage that timed out ends
     * the run as a user cancel. A stage at its retry limit ends it with CMD_RETRY_FAIL and an
     * abort with reason 2. Any other stage has its scheduled sends dropped and carries on through
     * prePoolCmdQueue.
     */
    private void retryAction() {
        this.logger.d("LorvevelRaceFotaMgr", "function = retryAction()");
        if (!this.transport.isOpened()) {
            this.logger.d("LorvevelRaceFotaMgr", "state = device is disconnected");
        } else if (this.currentStage == null) {
            this.logger.d("LorvevelRaceFotaMgr", "state = mCurrentStage is null");
        } else {
            try {
                if (this.currentStage instanceof CancelStage) {
                    this.notifyError("FOTA Cancelled by User");
                    this.notifyFailure(FotaStatus2.USER_CANCELED);
                    this.transport.cancelSchedule("LorvevelFOTA");
                    this.fotaRunning = false;
                } else if (this.currentStage.isRetryUpToLimit()) {
                    this.notifyError(this.currentStage.getClass().getSimpleName() + " retry failed");
                    this.notifyFailure(FotaStatus2.CMD_RETRY_FAIL);
                    this.sendAbortCmd((byte) 2);
                    this.transport.cancelSchedule("LorvevelFOTA");
                    this.fotaRunning = false;
                } else {
                    transport.cancelSchedule("LorvevelFOTA");
                    currentStage.prePoolCmdQueue();
                }
            } catch (Exception ex) {
                logger.e(ex);
            }
        }

    }

    /**
     * The abort command is three bytes: 0x07, then 3 when dualTarget is set and 1 otherwise,
     * then the caller's reason; a retry failure without dualTarget sends {0x07, 1, 2}.
     */
    private void sendAbortCmd(byte reason) {
        byte newReason;
        if (dualTarget) {
            newReason = 3;
        } else {
            newReason = 1;
        }

        // Clearing these flags first means a later timeout goes to a plain retry rather than to
        // the commit or role switch paths in RetryTask.
        doingRoleSwitch = false;
        doingCommit = false;
        Packet packet = new Packet(((byte) 0x5A), 0x1C03, new byte[]{0x07, newReason, reason});
        transport.sendPacket(packet.buildDefaultPacket());
    }

    /**
     * Chooses the next step for a stage that is not complete. With its command queue empty, it
     * waits respTimeoutMs (9000 ms) for more responses before RetryTask runs. In long packet mode
     * it stops the long packet timer and sends the next command only when no responses are
     * outstanding. Otherwise it sends the next command only when pktType equals the stage's
     * response type; any other type leaves the stage waiting.
     */
    private void continueStage(int pktType) {
        logger.d("LorvevelRaceFotaMgr", "function = actionAfterStageNotCompleted(" + pktType + ")");
        if (currentStage.isCmdQueueEmpty()) {
            logger.d("LorvevelRaceFotaMgr", "state = mCurrentStage isCmdQueueEmpty");
            retryTimer = new Timer();
            retryTimer.schedule(new RetryTask(), (long) respTimeoutMs);
        } else if (longPacketMode) {
            logger.d("LorvevelRaceFotaMgr", "state = LongPacketMode");
            if (currentStage.getWaitingRespCount() != 0) {
                logger.d("LorvevelRaceFotaMgr", "state = WaitingRespCount= " + currentStage.getWaitingRespCount());
            } else {
                cancelLongPacketTimer();
                logger.d("LorvevelRaceFotaMgr", "state = send next LongPacket cmd");
                currentStage.pollCmdQueue();
            }
        } else if (pktType == currentStage.getRespType()) {
            logger.d("LorvevelRaceFotaMgr", "state = send next cmd");
            currentStage.pollCmdQueue();
        }

    }

    /**
     * Ignored while a commit runs. Otherwise it stops the timers and the stage, empties the queue,
     * and sends the cancel command 2000 ms later through CancelFotaTask. During a role switch it
     * sets cancelPending, so that task sends nothing and onHostInitialized sends the cancel after
     * reconnection.
     */
    private void cancelFota(boolean dual) {
        logger.d("LorvevelRaceFotaMgr", "function = cancelFota(" + dual + ")");
        if (doingCommit) {
            logger.d("LorvevelRaceFotaMgr", "variable = mIsDoingCommit: " + doingCommit);
        } else {
            logger.d("", "fota_step = cancel FOTA");
            if (doingRoleSwitch) {
                cancelPending = true;
            }

            cancelLongPacketTimer();
            cancelRetryTimers();
            if (cancelTimer != null) {
                cancelTimer.cancel();
                cancelTimer = null;
                logger.d("LorvevelRaceFotaMgr", "state = cancel mTimerSendCancelCmd");
            }

            if (currentStage != null) {
                logger.d("LorvevelRaceFotaMgr", "state = stopping: " + currentStage.getClass().getSimpleName());
                currentStage.stop();
            }

            if (stagesQueue != null) {
                stagesQueue.clear();
            }

            // The target is recorded here so that CancelStage and sendAbortCmd use it.
            dualTarget = dual;
            logger.d("LorvevelRaceFotaMgr", "state = mTimerSendCancelCmd delay 2000ms");
            cancelTimer = new Timer();
            cancelTimer.schedule(new CancelFotaTask(), 2000L);
        }

    }

    public int getAgentMaxSize() {
        return agentMaxSize;
    }

    /**
     * Applies the config to the settings that every FotaStage shares, then starts the dual flow.
     * Without partner bytes, the partner stream is a second stream over the agent bytes, so both
     * sides get the same image. A null agent array throws IllegalArgumentException after the
     * shared settings have already changed.
     */
    public void startDualFotaFromBytes(byte[] agentBytes, byte[] partnerBytes, DualConfig config, int mode) {
        deviceCancelled = false;
        logger.d("LorvevelRaceFotaMgr", "function = startDualFotaExt(...); Ver: 3.2.1.2022111518");
        dualConfig = config;
        FotaStage.setTransmitInterval(dualConfig.transmitInterval);
        FotaStage.setStageSetting(dualConfig.stageSetting);
        FotaStage.sharedOption = dualConfig.stageOption;
        FotaStage.setMode(mode);
        if (agentBytes == null) {
            throw new IllegalArgumentException("file null");
        } else {
            agentStream = new ByteArrayInputStream(agentBytes);
            if (partnerBytes != null) {
                partnerStream = new ByteArrayInputStream(partnerBytes);
            } else {
                partnerStream = new ByteArrayInputStream(agentBytes);
            }
            startTwsResumableFota();
        }
    }

    public int getPartnerMaxSize() {
        return partnerMaxSize;
    }

    /**
     * Stops any running LongPacketTimer and starts a new one, both under longPacketLock, so at
     * most one runs when callers go through this method.
     */
    public void startLongPacketTimer() {
        try {
            if (this.longPacketLock.tryLock() || this.longPacketLock.tryLock(5000, TimeUnit.MILLISECONDS)) {
                this.cancelLongPacketTimer();
                this.longPacketTimer = new LongPacketTimer();
                this.longPacketTimer.start();
                this.logger.d("LorvevelRaceFotaMgr", "timer = new LongPacketTimer start()");
            }
        } catch (Exception ex) {
            this.logger.e(ex);
        } finally {
            if (this.longPacketLock.isHeldByCurrentThread()) {
                this.longPacketLock.unlock();
            }
        }

    }

    public SingleConfig getSingleConfig() {
        return this.singleConfig;
    }
    /**
     * Marks the update running, resets the counters and starts the first stage. The queue must
     * hold at least one stage, because start is called on the polled result.
     */
    protected void startStageQueue() {
        this.logger.d("LorvevelRaceFotaMgr", "function = startPollStagetQueue()");
        this.fotaRunning = true;
        this.totalStageCount = this.stagesQueue.size();
        this.completedStageCount = 0;
        this.currentStage = (StageSkip) this.stagesQueue.poll();
        this.currentStage.start();
    }
    public byte getAgentTxPower() {
        return this.agentTxPower;
    }


    /**
     * Builds the single device flow: partition info, resume check and state init, then erase
     * status, compare, transaction start, erase and write. State writes 512, 513, 528 and 529 sit
     * around these stages, followed by an integrity check and a state query. When erase status
     * finishes with Compare_stages only the compare stage is dropped; with CompareErase_stages,
     * WriteStateStage 512 and the erase are dropped too. agentStream must be set beforehand.
     */
    public void startSingleResumableFota() {
        this.logger.d("LorvevelRaceFotaMgr", "function = startResumableEraseProgramFotaV2StorageExt()");
        this.renewStageQueue();
        this.stagesQueue.offer(new QueryPartitionInfoStage(this));
        this.stagesQueue.offer(new ResumeCheckStage(this, false));
        this.stagesQueue.offer(new InitStateStage(this, (byte) 0));
        FotaStage getEraseStatusStage = new GetEraseStatusStage(this);
        FotaStage comparePartitionStage = new ComparePartitionStage(this);
        FotaStage writeState512 = new WriteStateStage(this, 512);
        FotaStage eraseStage = new EraseStage(this);
        FotaStage writeState513 = new WriteStateStage(this, 513);
        FotaStage writeState528 = new WriteStateStage(this, 528);
        FotaStage writeStage = new WriteStage(this);
        FotaStage checkIntegrityStage = new CheckIntegrityStage(this, (byte) 0);
        FotaStage writeState529 = new WriteStateStage(this, 529);
        FotaStage queryStateStage = new QueryStateStage(this);
        // regenStageQueue removes queued stages found in a skip list by contains, so these lists
        // must hold the same objects that are offered to the queue below.
        getEraseStatusStage.addSkipStage(SkipType.Compare_stages, comparePartitionStage);
        getEraseStatusStage.addSkipStage(SkipType.CompareErase_stages, comparePartitionStage);
        getEraseStatusStage.addSkipStage(SkipType.CompareErase_stages, writeState512);
        getEraseStatusStage.addSkipStage(SkipType.CompareErase_stages, eraseStage);
        comparePartitionStage.addSkipStage(SkipType.Erase_stages, writeState512);
        comparePartitionStage.addSkipStage(SkipType.Erase_stages, eraseStage);
        comparePartitionStage.addSkipStage(SkipType.All_stages, writeState512);
        comparePartitionStage.addSkipStage(SkipType.All_stages, eraseStage);
        comparePartitionStage.addSkipStage(SkipType.All_stages, writeState513);
        comparePartitionStage.addSkipStage(SkipType.All_stages, writeState528);
        comparePartitionStage.addSkipStage(SkipType.All_stages, writeStage);
        this.stagesQueue.offer(getEraseStatusStage);
        this.stagesQueue.offer(comparePartitionStage);
        this.stagesQueue.offer(new StartTransactionStage(this));
        this.stagesQueue.offer(writeState512);
        this.stagesQueue.offer(eraseStage);
        this.stagesQueue.offer(writeState513);
        this.stagesQueue.offer(writeState528);
        this.stagesQueue.offer(writeStage);
        this.stagesQueue.offer(checkIntegrityStage);
        this.stagesQueue.offer(writeState529);
        this.stagesQueue.offer(queryStateStage);
        this.notifyTransferStarted();
        this.startStageQueue();
    }

    public AbstractHost getTransport() {
        return transport;
    }

    /**
     * Replaces any running retry or response timer with one response timer that runs RetryTask
     * after timeoutMs. Nothing is armed if timerLock cannot be taken within lockTimeoutMs.
     */
    protected void startRespTimer(int timeoutMs) {
        try {
            if (this.timerLock.tryLock() || this.timerLock.tryLock(lockTimeoutMs, TimeUnit.MILLISECONDS)) {
                this.cancelRetryTimers();
                this.logger.d("LorvevelRaceFotaMgr", "timer = startRespTimer(" + timeoutMs + ")");
                this.responseTimer = new Timer();
                this.responseTimer.schedule(new RetryTask(), (long) timeoutMs);
            }
        } catch (Exception ex) {
            this.logger.e(ex);
        } finally {
            if (this.timerLock.isHeldByCurrentThread()) {
                this.timerLock.unlock();
            }
        }

    }

    public int getPacketCmdCount() {
        return this.packetCmdCount;
    }

    /**
     * Arms a response timer with the current stage's own timeout; returns false when there is no
     * stage.
     */
    public boolean retryCurrentStage() {
        if (this.currentStage != null) {
            this.startRespTimer(this.currentStage.getRespTimeout());
            return true;
        } else {
            return false;
        }
    }


    /**
     * Runs a one-stage queue that asks the agent for its version. Debug packets are off, so
     * packetListener does not require the 0x10 flag bit on replies.
     */
    public void getSingleFwVersion() {
        deviceCancelled = false;
        this.logger.d("LorvevelRaceFotaMgr", "function = getSingleFwVersion()");
        this.renewStageQueue();
        Packet.setDebugEnabled(false);
        this.stagesQueue.offer(new QueryRecipientStage(this, DeviceRole2.AGENT.getId()));
        this.startStageQueue();
    }

    protected void onQueryStateReady() {
        throw null;
    }

    /**
     * Replaces whatever is queued with a single CancelStage for the current dualTarget and starts
     * it right away. If that stage times out, retryAction reports a user cancel.
     */
    public void sendCancelCmd(byte reason) {
        this.logger.d("LorvevelRaceFotaMgr", "function = startSendCancelCmd()");
        deviceCancelled = false;
        this.renewStageQueue();
        this.stagesQueue.offer(new CancelStage(this, this.dualTarget, reason));
        this.startStageQueue();
    }

    /**
     * Same as getSingleFwVersion, but queries the agent and then the partner.
     */
    public void getTwsFwVersion() {
        deviceCancelled = false;
        this.logger.d("LorvevelRaceFotaMgr", "function = getTwsFwVersion()");
        this.renewStageQueue();
        Packet.setDebugEnabled(false);
        this.stagesQueue.offer(new QueryRecipientStage(this, DeviceRole2.AGENT.getId()));
        this.stagesQueue.offer(new QueryRecipientStage(this, DeviceRole2.PARTNER.getId()));
        this.startStageQueue();
    }

    /**
     * Runs the agent RecipientStage and then CommitStage. It starts the first stage itself rather
     * than through startStageQueue, so fotaRunning is not set, and completedStageCount is reset
     * only if a queue already existed. Each call raises rhoOrCommitCount; once it passes 3, a
     * timeout during the commit aborts with COMMIT_FAIL.
     */
    public void startSingleCommit(int threshold) {
        this.logger.d("LorvevelRaceFotaMgr", "function = startSingleCommit(" + threshold + ")");
        deviceCancelled = false;

        this.doingCommit = true;
        this.singleConfig.batteryThreshold = threshold;
        this.batteryThreshold = threshold;
        this.renewStageQueue();
        this.stagesQueue.offer(new RecipientStage(this, (byte) 0));
        this.stagesQueue.offer(new CommitStage(this));
        this.totalStageCount = this.stagesQueue.size();
        this.currentStage = (StageSkip) this.stagesQueue.poll();
        this.currentStage.start();
        ++this.rhoOrCommitCount;
    }

    protected void onAgentStateReady() {
        throw null;
    }

    /**
     * Applies the config to the shared FotaStage settings and opens the file as the agent stream.
     * A missing file is reported as an error and an EXCEPTION failure, and no stage starts.
     */
    public void startSingleFotaFromFile(String filePath, SingleConfig config, int mode) {
        deviceCancelled = false;
        this.logger.d("LorvevelRaceFotaMgr", "state = startSingleFotaExt Ver: 3.2.1.2022111518");
        this.singleConfig = config;
        FotaStage.setTransmitInterval(singleConfig.transmitInterval);
        FotaStage.setStageSetting(singleConfig.stageSetting);
        FotaStage.setMode(mode);
        FotaStage.sharedOption = singleConfig.stageOption;

        try {
            this.agentStream = new FileInputStream(new File(filePath));
        } catch (FileNotFoundException e) {
            this.logger.e(e);
            notifyError(e.getMessage());
            notifyFailure(FotaStatus2.EXCEPTION);
            return;
        }
        this.startSingleResumableFota();
    }

    /**
     * Same as the file variant but reads from a byte array; a null array throws
     * IllegalArgumentException.
     */
    public void startSingleFotaFromBytes(byte[] bytes, SingleConfig config, int mode) {
        deviceCancelled = false;
        this.logger.d("LorvevelRaceFotaMgr", "state = startSingleFotaExt Ver: 3.2.1.2022111518");
        this.singleConfig = config;
        FotaStage.setTransmitInterval(singleConfig.transmitInterval);
        FotaStage.setStageSetting(singleConfig.stageSetting);
        FotaStage.setMode(mode);
        FotaStage.sharedOption = singleConfig.stageOption;

        if (bytes == null) {
            throw new IllegalArgumentException("file null");
        } else {
            this.agentStream = new ByteArrayInputStream(bytes);
            this.startSingleResumableFota();
        }
    }
    public boolean isFotaRunning() {
        return fotaRunning;
    }


    /**
     * Like startSingleCommit, but runs recipient stages for roles 0 and 1 before TwsCommitStage,
     * and stores the threshold in dualConfig.
     */
    public void startTwsCommit(int threshold) {
        this.logger.d("LorvevelRaceFotaMgr", "function = startTwsCommit(" + threshold + ")");
        deviceCancelled = false;
        this.doingCommit = true;
        this.dualConfig.batteryThreshold = threshold;
        this.batteryThreshold = threshold;
        this.renewStageQueue();
        this.stagesQueue.offer(new RecipientStage(this, (byte) 0));
        this.stagesQueue.offer(new RecipientStage(this, (byte) 1));
        this.stagesQueue.offer(new TwsCommitStage(this));
        this.totalStageCount = this.stagesQueue.size();
        this.currentStage = (StageSkip) this.stagesQueue.poll();
        this.currentStage.start();
        ++this.rhoOrCommitCount;
    }

    /**
     * Builds the dual flow of 19 stages, three of which carry skip lists. For example, when
     * twsComparePartitionStep finishes with All_stages, it drops the erase check, the 768 and 769
     * state writes and partition stages, the flash erase, the 784 state write and the flash write.
     * That leaves transaction start, the first integrity check, the 785 state write, the second
     * integrity check, partition stage 785 and finish.
     */
    public void startTwsResumableFota() {
        this.logger.d("LorvevelRaceFotaMgr", "function = startTwsResumableEraseFotaV2StorageExt()");
        this.renewStageQueue();

        FotaStage twsPrepareStage = new TwsPrepareStage(this);
        stagesQueue.offer(twsPrepareStage);
        FotaStage resumeCheckStage = new ResumeCheckStage(this, true );
        stagesQueue.offer(resumeCheckStage);
        FotaStage initStateStage = new InitStateStage(this, (byte) 0);
        stagesQueue.offer(initStateStage);
        FotaStage partitionEraseStatusStage = new PartitionEraseStatusStage(this);
        FotaStage twsComparePartitionStep = new TwsComparePartitionStep(this);

        FotaStage startTransactionStage = new StartTransactionStage(this);
        FotaStage twsEraseCheckStage = new TwsEraseCheckStage(this );

        FotaStage writeState768 = new WriteStateStage(this, 768);
        FotaStage tws768 = new TwsPartitionStage(this, 768);

        FotaStage eraseFlashStage = new EraseFlashStage(this);

        FotaStage writeState769 = new WriteStateStage(this, 769);
        FotaStage tws769 = new TwsPartitionStage(this, 769);

        FotaStage writeState784 = new WriteStateStage(this, 784);
        FotaStage twsWriteFlashStage = new TwsWriteFlashStage(this);
        FotaStage scCheck20 = new CheckIntegrityStage(this, (byte) 0);
        FotaStage writeState785 = new WriteStateStage(this, 785);

        FotaStage scCheck21 = new CheckIntegrityStage(this, (byte) 1);

        FotaStage tws785 = new TwsPartitionStage(this, 785);
        FotaStage twsFinalizeStage = new TwsFinishStage(this);


        // Compare_stages from the erase status stage drops the compare step, the transaction start
        // and the 768 and 769 state writes. CompareErase_stages drops the compare step and the
        // whole erase block.
        partitionEraseStatusStage.addSkipStage(SkipType.Compare_stages, twsComparePartitionStep);
        partitionEraseStatusStage.addSkipStage(SkipType.Compare_stages, startTransactionStage);
        partitionEraseStatusStage.addSkipStage(SkipType.Compare_stages, writeState768);
        partitionEraseStatusStage.addSkipStage(SkipType.Compare_stages, writeState769);

        partitionEraseStatusStage.addSkipStage(SkipType.CompareErase_stages, twsComparePartitionStep);

        partitionEraseStatusStage.addSkipStage(SkipType.CompareErase_stages, twsEraseCheckStage);
        partitionEraseStatusStage.addSkipStage(SkipType.CompareErase_stages, writeState768);
        partitionEraseStatusStage.addSkipStage(SkipType.CompareErase_stages, tws768);
        partitionEraseStatusStage.addSkipStage(SkipType.CompareErase_stages, eraseFlashStage);
        partitionEraseStatusStage.addSkipStage(SkipType.CompareErase_stages, writeState769);
        partitionEraseStatusStage.addSkipStage(SkipType.CompareErase_stages, tws769);

        twsComparePartitionStep.addSkipStage(SkipType.Erase_stages, twsEraseCheckStage);
        twsComparePartitionStep.addSkipStage(SkipType.Erase_stages, writeState768);
        twsComparePartitionStep.addSkipStage(SkipType.Erase_stages, tws768);
        twsComparePartitionStep.addSkipStage(SkipType.Erase_stages, eraseFlashStage);
        twsComparePartitionStep.addSkipStage(SkipType.Erase_stages, writeState769);
        twsComparePartitionStep.addSkipStage(SkipType.Erase_stages, tws769);

        // Client_Erase_stages drops only the erase check and the 768 and 769 partition stages,
        // keeping the state writes and the flash erase.
        twsComparePartitionStep.addSkipStage(SkipType.Client_Erase_stages, twsEraseCheckStage);
        twsComparePartitionStep.addSkipStage(SkipType.Client_Erase_stages, tws768);
        twsComparePartitionStep.addSkipStage(SkipType.Client_Erase_stages, tws769);

        twsComparePartitionStep.addSkipStage(SkipType.All_stages, twsEraseCheckStage);
        twsComparePartitionStep.addSkipStage(SkipType.All_stages, writeState768);
        twsComparePartitionStep.addSkipStage(SkipType.All_stages, tws768);
        twsComparePartitionStep.addSkipStage(SkipType.All_stages, eraseFlashStage);
        twsComparePartitionStep.addSkipStage(SkipType.All_stages, writeState769);
        twsComparePartitionStep.addSkipStage(SkipType.All_stages, tws769);
        twsComparePartitionStep.addSkipStage(SkipType.All_stages, writeState784);
        twsComparePartitionStep.addSkipStage(SkipType.All_stages, twsWriteFlashStage);

        // Sinlge_StateUpdate_stages drops the transaction start and the 768 and 769 state writes,
        // so the erase and partition stages still run.
        twsComparePartitionStep.addSkipStage(SkipType.Sinlge_StateUpdate_stages, startTransactionStage);
        twsComparePartitionStep.addSkipStage(SkipType.Sinlge_StateUpdate_stages, writeState768);
        twsComparePartitionStep.addSkipStage(SkipType.Sinlge_StateUpdate_stages, writeState769);

        // After the first integrity check, WritePartnerStateCheckIntegrity_stages drops the second
        // check and partition stage 785. After the second check it drops only partition stage 785.
        scCheck20.addSkipStage(SkipType.WritePartnerStateCheckIntegrity_stages, scCheck21);
        scCheck20.addSkipStage(SkipType.WritePartnerStateCheckIntegrity_stages, tws785);
        scCheck21.addSkipStage(SkipType.WritePartnerStateCheckIntegrity_stages, tws785);

        stagesQueue.offer(partitionEraseStatusStage);
        stagesQueue.offer(twsComparePartitionStep);
        stagesQueue.offer(startTransactionStage);
        stagesQueue.offer(twsEraseCheckStage);
        stagesQueue.offer(writeState768);
        stagesQueue.offer(tws768);
        stagesQueue.offer(eraseFlashStage);
        stagesQueue.offer(writeState769);
        stagesQueue.offer(tws769);
        stagesQueue.offer(writeState784);
        stagesQueue.offer(twsWriteFlashStage);
        stagesQueue.offer(scCheck20);
        stagesQueue.offer(writeState785);
        stagesQueue.offer(scCheck21);
        stagesQueue.offer(tws785);
        stagesQueue.offer(twsFinalizeStage);
        notifyTransferStarted();
        startStageQueue();
    }

    /**
     * Runs on the timer's thread when a response or retry timer fires. A stage that completed in
     * the meantime is left alone.
     */
    class RetryTask extends TimerTask {

        public void run() {
            RaceFotaManager.this.logger.d("LorvevelRaceFotaMgr", "function = RetryTask: run()");
            if (currentStage != null && currentStage.isCompleted()) {
                return;
            }

            if (currentStage != null) {
                // A timeout on the stage whose race id is 7196 is not retried: the next stage
                // starts instead, and if none is left nothing more happens.
                if (currentStage.getRaceId() == 7196) {
                    RaceFotaManager.this.logger.d("LorvevelRaceFotaMgr", "state = RACE_FOTA_QUERY_TRANSMIT_INTERVAL timeout; skip it!");
                    RaceFotaManager.this.cancelRetryTimers();
                    RaceFotaManager.this.cancelLongPacketTimer();
                    currentStage = (StageSkip) stagesQueue.poll();
                    if (currentStage != null) {
                        RaceFotaManager.this.notifyStatus("Started: " + currentStage.getClass().getSimpleName());
                        currentStage.start();
                    }
                    return;
                }
            }

            // During a commit, more than 3 commit or role switch starts turn the timeout into
            // COMMIT_FAIL with abort reason 2. With 3 or fewer, the timeout falls through to the
            // role switch check and then to retryAction.
            if (RaceFotaManager.this.doingCommit) {
                RaceFotaManager.this.logger.d("LorvevelRaceFotaMgr", "state = mIsDoingCommit is true");
                RaceFotaManager.this.logger.d("LorvevelRaceFotaMgr", "variable = mCounterForRhoOrCommit: " + RaceFotaManager.this.rhoOrCommitCount);
                if (RaceFotaManager.this.rhoOrCommitCount > 3) {
                    doingCommit = false;
                    RaceFotaManager.this.notifyError(FotaStatus2.COMMIT_FAIL.toString());
                    RaceFotaManager.this.notifyFailure(FotaStatus2.COMMIT_FAIL);
                    sendAbortCmd((byte)0x02);
                    return;
                }
            }

            // During a role switch, a timeout restarts the whole update rather than retrying the
            // stage, until rhoOrCommitCount passes 3.
            if (RaceFotaManager.this.doingRoleSwitch) {
                RaceFotaManager.this.logger.d("LorvevelRaceFotaMgr", "state = mIsDoingRoleSwitch is true");
                if (RaceFotaManager.this.rhoOrCommitCount > 3) {
                    RaceFotaManager.this.notifyError("RHO more than 3 times");
                    RaceFotaManager.this.notifyFailure(FotaStatus2.RHO_FAIL);
                    sendAbortCmd((byte)0x02);
                    return;
                } else {
                    restartFotaThread();
                    return;
                }
            }

            retryAction();
        }
    }

    /**
     * Runs 2000 ms after cancelFota. It sends the cancel command through a fresh CancelStage
     * unless cancelPending defers it to onHostInitialized, and clears cancelTimer in both cases.
     */
    class CancelFotaTask extends TimerTask {
        @Override
        public void run() {
            logger.d("LorvevelRaceFotaMgr", "function = CancelTask:run()");
            defaultDevice = DeviceRole2.AGENT;
            if (!cancelPending) {
                transport.cancelSchedule("LorvevelFOTA");
                sendCancelCmd((byte) 0);
            }
            cancelTimer = null;
        }
    }


    protected void restartRoleSwitch() {
        throw null;
    }

    protected void onRhoFinished() {
        throw null;
    }

    /**
     * In long packet mode, the interval the device reports becomes the one every stage uses;
     * listeners receive it in both modes.
     */
    public void notifyTransmitInterval(byte role, short interval) {
        this.logger.d("LorvevelRaceFotaMgr", String.format("function = notifyTransmitInterval(%02X, %d)", role, interval));
        if (this.isLongPacketMode()) {
            FotaStage.setTransmitInterval(interval);
        }

        Iterator iterator = this.listeners.iterator();

        while (iterator.hasNext()) {
            FotaCommandListener line = (FotaCommandListener) iterator.next();
            if (line != null) {
                line.onTransmitInterval(role, interval);
            }
        }

    }

    protected void onRestartFota() {
        throw null;
    }

    /**
     * Drains stagesQueue into a new queue, leaving out every stage in the current stage's skip
     * list for skip; the old queue ends up empty. The kept stages stay in order, so queue A, B, C
     * with list B gives A, C. With no list, the old queue is returned untouched.
     */
    Queue<StageSkip> regenStageQueue(SkipType skip) {
        this.logger.d("LorvevelRaceFotaMgr", "function = reGenStageQueue(" + skip + ")");
        Queue<StageSkip> newQueue = new ConcurrentLinkedQueue<>();
        LinkedList<FotaStage> skippedStages = this.currentStage.getSkipStages(skip);
        if (skippedStages == null) {
            return this.stagesQueue;
        } else {
            while (this.stagesQueue.size() > 0) {
                StageSkip stage = (StageSkip) this.stagesQueue.poll();
                if (!skippedStages.contains(stage)) {
                    newQueue.add(stage);
                }
            }

            return newQueue;
        }
    }

    /**
     * Adds without a duplicate check, so a listener added twice is notified twice.
     */
    public void setCommandListener(FotaCommandListener listener) {
        this.listeners.add(listener);
    }

    /**
     * Clears the old queue before replacing it, so any code still holding the old reference finds
     * it empty.
     */
    protected void renewStageQueue() {
        this.logger.d("LorvevelRaceFotaMgr", "function = renewStageQueue()");
        if (this.stagesQueue != null) {
            this.stagesQueue.clear();
            this.completedStageCount = 0;
        }

        this.stagesQueue = new ConcurrentLinkedQueue();
    }

    /**
     * Each array needs at least two bytes, read low byte first: {0x11, 0x02} gives 0x0211, which
     * is 529. The values are stored before onQueryStateReady is called, so it can read them.
     */
    public void onDualQueryState(byte[] agentData, byte[] partnerData) {
        String agentStateText = HexUtil.toHexCompact(agentData);
        this.logger.d("LorvevelRaceFotaMgr", "RACE_FOTA_DUAL_DEVICES_QUERY_STATE agent state: " + agentStateText);
        this.notifyAgentState(DeviceRole2.AGENT.getId(), agentStateText, HexUtil.bytesToUnsignedShort(agentData[1], agentData[0]));
        String partnerStateText = HexUtil.toHexCompact(partnerData);
        this.logger.d("LorvevelRaceFotaMgr", "RACE_FOTA_DUAL_DEVICES_QUERY_STATE partner state: " + partnerStateText);
        this.notifyAgentState(DeviceRole2.PARTNER.getId(), partnerStateText, HexUtil.bytesToUnsignedShort(partnerData[1], partnerData[0]));
        this.agentQueryState = agentData[0] & 255 | (agentData[1] & 255) << 8;
        this.partnerQueryState = partnerData[0] & 255 | (partnerData[1] & 255) << 8;
        this.onQueryStateReady();
    }

    /**
     * Ends a role switch when the reported agent side differs from the one saved at its start; for
     * example, saved false and reported true calls onRhoFinished. The same value only updates the
     * field and the listeners.
     */
    public void onAgentRightChanged(boolean isRight) {
        this.agentRight = isRight;
        if (this.doingRoleSwitch && this.lastAgentRight != isRight) {
            this.doingRoleSwitch = false;
            this.onRhoFinished();
        }

        this.notifyAgentRight(isRight);
    }

    /**
     * Keeps the printable text of the version reply and passes it on with the agent role id;
     * onPartnerInfo does the same for the partner.
     */
    public void onAgentInfo(byte[] data) {
        this.agentInfo = HexUtil.printableText(data);
        Iterator iterator = this.listeners.iterator();

        while (iterator.hasNext()) {
            FotaCommandListener listener = (FotaCommandListener) iterator.next();
            if (listener != null) {
                listener.onVersion(DeviceRole2.AGENT.getId(), this.agentInfo);
            }
        }
    }

    /**
     * Public entry to cancelFota with the current dualTarget; it is ignored during a commit.
     */
    public void cancel() {
        cancelFota(dualTarget);
    }

    public void setSkipType(SkipType skipType) {
        this.skipType = skipType;
    }

    public void onPartnerInfo(byte[] data) {
        this.partnerInfo = HexUtil.printableText(data);
        Iterator iterator = this.listeners.iterator();

        while (iterator.hasNext()) {
            FotaCommandListener listener = (FotaCommandListener) iterator.next();
            if (listener != null) {
                listener.onVersion(DeviceRole2.PARTNER.getId(), this.partnerInfo);
            }
        }

    }

    public boolean isAgentRight() {
        return this.agentRight;
    }

    public void setRetryEnabled(boolean enabled) {
        this.retryEnabled = enabled;
    }

    /**
     * Clears the running flag, stops the timers and unregisters from the host if one was
     * connected; the stage queue is left as it is.
     */
    public void destroy() {
        this.logger.d("LorvevelRaceFotaMgr", "function = destroy()");
        this.fotaRunning = false;
        this.cancelRetryTimers();
        this.cancelLongPacketTimer();
        if (this.transport != null) {
            this.transport.unregisterCommandListener("LorvevelRaceFotaMgr");
            this.transport.unregisterHostListener("LorvevelRaceFotaMgr");
        }

    }

    public void setAgentVersion(int version) {
        this.agentVersion = version;
    }

    /**
     * Saves the agent side for onAgentRightChanged and counts the attempt before checking it. A
     * role switch that brings rhoOrCommitCount above 3 is refused with RHO_FAIL and starts no
     * stage.
     */
    public void startRoleSwitch() {
        this.logger.d("LorvevelRaceFotaMgr", "function = doRoleSwitch()");
        deviceCancelled = false;
        this.doingRoleSwitch = true;
        this.lastAgentRight = this.agentRight;
        ++this.rhoOrCommitCount;
        this.renewStageQueue();
        if (this.rhoOrCommitCount > 3) {
            notifyError("RHO more than 3 times");
            notifyFailure(FotaStatus2.RHO_FAIL);
        } else {
            this.stagesQueue.offer(new RoleSwitchStage(this));
            this.startStageQueue();
        }
    }

    public void setPartnerVersion(int version) {
        this.partnerVersion = version;
    }


    /**
     * Switches continueStage and the schedule timeout handling between per-response sending and
     * LongPacketTimer polling.
     */
    public void setLongPacketMode(boolean enabled) {
        this.longPacketMode = enabled;
    }

    public void setAgentMaxSize(int size) {
        this.agentMaxSize = size;
    }

    /**
     * Logs and returns the last threshold: 50 unless a commit has set another.
     */
    public int getBatteryThreshold() {
        this.logger.d("LorvevelRaceFotaMgr", "function = getBatteryThrd()");
        this.logger.d("LorvevelRaceFotaMgr", "variable = mBatteryThrd: " + this.batteryThreshold);
        return this.batteryThreshold;
    }

    public void setPartnerMaxSize(int size) {
        this.partnerMaxSize = size;
    }

    public SkipType getSkipType() {
        return this.skipType;
    }

    public void setAgentTxPower(byte txPower) {
        this.agentTxPower = txPower;
    }

    public DualConfig getDualConfig() {
        return this.dualConfig;
    }

    protected void onHostReady() {
    }

    /**
     * Needs at least two bytes, read low byte first as in onDualQueryState; the value is stored
     * before onAgentStateReady runs.
     */
    public void onAgentState(byte[] data) {
        String stateText = HexUtil.toHexReversed(data);
        this.logger.d("", "fota_step = agent state: " + stateText);
        this.notifyAgentState(DeviceRole2.AGENT.getId(), stateText, HexUtil.bytesToUnsignedShort(data[1], data[0]));
        this.agentState = data[0] & 255 | (data[1] & 255) << 8;
        this.onAgentStateReady();
    }

    public InputStream getAgentStream() {
        return this.agentStream;
    }

    public void setPacketCmdCount(int count) {
        this.packetCmdCount = count;
    }

    public InputStream getPartnerStream() {
        return this.partnerStream;
    }

    /**
     * Changes the interval shared by all stages, as the start methods do from their config.
     */
    public void setTransmitInterval(int interval) {
        FotaStage.setTransmitInterval(interval);
    }

    public int getAgentVersion() {
        return agentVersion;
    }

    public int getPartnerVersion() {
        return partnerVersion;
    }

    /**
     * File variant of startDualFotaFromBytes. A null agent path throws, and a file that cannot be
     * opened is reported through notifyError with nothing started. Without a partner path, a
     * second stream is opened on the agent file.
     */
    public void startDualFotaFromFiles(String agentFilePath, String partnerFilePath, DualConfig config, int mode) {
        logger.d("LorvevelRaceFotaMgr", "function = startDualFotaExt(...); Ver:3.2.1.2022111518");
        logger.d("LorvevelRaceFotaMgr", "variable = agentFilePath: " + agentFilePath);
        logger.d("LorvevelRaceFotaMgr", "variable = partnerFilePath: " + partnerFilePath);
        dualConfig = config;
        deviceCancelled = false;
        FotaStage.setTransmitInterval(config.transmitInterval);
        FotaStage.setStageSetting(dualConfig.stageSetting);
        FotaStage.sharedOption = dualConfig.stageOption;
        FotaStage.setMode(mode);
        if (agentFilePath == null) {
            throw new IllegalArgumentException("file path null");
        }
        try {
            agentStream = new FileInputStream(new File(agentFilePath));
        } catch (Exception e) {
            logger.e(e);
            notifyError(e.getMessage());
            return;
        }
        try {
            if (partnerFilePath != null) {
                partnerStream = new FileInputStream(new File(partnerFilePath));
            } else {
                partnerStream = new FileInputStream(new File(agentFilePath));
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            notifyError(e.getMessage());
            return;
        }
        startTwsResumableFota();
    }

    protected HostStateListener connectionListener = new HostStateListener() {
        @Override
        public void onHostInitialized() {
            // Once the link is ready, a deferred cancel is sent now. Otherwise a commit with
            // commitPending, a role switch or a running update is restarted, with onRhoFinished
            // called first for a role switch. doingRoleSwitch is cleared in every case.
            logger.d("LorvevelRaceFotaMgr", "function = onHostInitialized()");
            onHostReady();

            if (cancelPending) {
                sendCancelCmd((byte)0x00);
                cancelPending = false;
                doingRoleSwitch = false;
                fotaRunning = false;
            } else if ((commitPending && doingCommit) || doingRoleSwitch || fotaRunning) {
                if (doingRoleSwitch) {
                    onRhoFinished();
                }
                restartFotaThread();
            }
            doingRoleSwitch = false;
        }

        @Override
        public void onHostConnected() {
            logger.d("LorvevelRaceFotaMgr", "function = onHostConnected()");
            // The parser must be set before init4, so replies to init are parsed. The host is taken
            // from the manager: this runs on the link's thread, maybe before connect has returned it.
            transport = host.getHost(hostName);
            transport.setParser(ConfigKeys.MmiEventId.H4);
            transport.init4();
        }

        @Override
        public void onHostDisconnected() {
            // Stops the timers, drops the queue and stage, then picks what to do. During a commit
            // it calls resumeCommit and reopens the link only when commitPending is set. During a
            // role switch it calls restartRoleSwitch and reopens. Otherwise a running update is
            // reported through onAbnormalDisconnect and the link stays closed.
            logger.d("LorvevelRaceFotaMgr", "function = onHostDisconnected()");
            stopPingTimerTask();
            cancelRetryTimers();
            cancelLongPacketTimer();
            if (stagesQueue != null) {
                logger.d("LorvevelRaceFotaMgr", "state = clear mStagesQueue");
                stagesQueue.clear();
                currentStage = null;
            }

            logger.d("LorvevelRaceFotaMgr", "variable = mIsDoingRoleSwitch: " + doingRoleSwitch);
            logger.d("LorvevelRaceFotaMgr", "variable = mIsDoingCommit: " + doingCommit);
            if (doingCommit) {
                resumeCommit();
                if (!commitPending) {
                    fotaRunning = false;
                    return;
                }
            } else {
                if (!doingRoleSwitch) {
                    if (fotaRunning) {
                        fotaRunning = false;
                        Packet.setDebugEnabled(false);
                        onAbnormalDisconnect();
                    }
                    return;
                }

                restartRoleSwitch();
            }

            transport.reopen2();
        }

        @Override
        public void onHostError(int i) {
            // Only marks the update stopped and reports the code; the timers and queue are left as
            // they are.
            logger.d("LorvevelRaceFotaMgr", "function = onHostError(" + i + ")");
            fotaRunning = false;
            notifyError("Connection Error: " + i);
        }

        @Override
        public void onHostWaitingConnectable() {

        }
    };
    /**
     * The link dropped during a commit: the device reboots into the new image. commitPending,
     * set by startCommitProcess, stays, so the link is reopened and onHostInitialized queries the
     * state again, which tells a finished commit from a failed one. The query runs as the agent,
     * with plain packets.
     */
    protected void resumeCommit() {
        logger.d("LorvevelRaceFotaMgr", "function = resumeCommit(), variable = commitPending: " + commitPending);
        Packet.setDebugEnabled(false);
        defaultDevice = DeviceRole2.AGENT;
    }

    /**
     * Called when a transfer run's stages start.
     */
    protected void notifyTransferStarted() {
    }

    public void setFotaType(byte fotaType) {
        this.fotaType = fotaType;
    }

    protected void onInterrupted(String message) {
        throw null;
    }

    protected void notifyStageProgress(DeviceRole2 roleType,StageSkip stage, int completed, int total) {
        throw null;
    }

    /**
     * Polling thread for long packet mode. interrupt is overridden to set a flag only, so a
     * running loop sees it after its current 2 ms sleep ends, not at once.
     */
    class LongPacketTimer extends Thread {
        boolean interrupted = false;

        @Override
        public void interrupt() {
            logger.d("LorvevelRaceFotaMgr", "timer = LongPacketTimer: interrupt()");
            interrupted = true;
        }
        public void run() {
            super.run();
            logger.d("LorvevelRaceFotaMgr", "timer = LongPacketTimer: run()");

            // passedTime counts 2 ms steps rather than wall time, so the wait lasts at least
            // longPacketTimeoutMs (3500 ms, about 1750 steps).
            int passedTime = 0;
            int retryDelay = 0;
            while(!interrupted) {

                try {
                    Thread.sleep(2L);
                } catch (Exception e) {
                    logger.e(e);
                }

                if (interrupted) {
                    logger.d("LorvevelRaceFotaMgr", "timer = LongPacketTimer: return");
                    return;
                }

                if (!transport.isOpened()) {
                    logger.d("LorvevelRaceFotaMgr", "timer = LongPacketTimer: disconnected");
                    return;
                }

                if (currentStage == null) {
                    logger.d("LorvevelRaceFotaMgr", "timer = LongPacketTimer: mCurrentStage is null ");
                    return;
                }

                // After the wait, one more command is sent when the queue has some and fewer than
                // packetCmdCount responses are outstanding. With packetCmdCount 1 and none
                // outstanding, nextCount is 1 and a command goes out. A stage timeout of 0 or less
                // skips the wait entirely.
                if (currentStage.getRespTimeout() > 0) {
                    if (passedTime < longPacketTimeoutMs) {
                        passedTime += 2;
                        continue;
                    } else {
                        retryDelay += longPacketTimeoutMs;
                        int nextCount = packetCmdCount - currentStage.getWaitingRespCount();
                        if (!currentStage.isCmdQueueEmpty()) {
                            if (nextCount > 0) {
                                logger.d("LorvevelRaceFotaMgr", "timer = LongPacketTimer next_pkt_cmd_count is " + nextCount);
                                currentStage.pollCmdQueue();

                                logger.d("LorvevelRaceFotaMgr", "LongPacketTimer: return");
                            }
                        }
                    }
                }
                // only the wait above repeats; every other path goes on to the retry decision
                break;
            }

            // stopped
            if (!interrupted) {
                // If the time waited reaches the stage's timeout, retryAction runs 1000 ms later
                // on the main thread; otherwise a response timer is armed. For example, 3500 ms
                // waited against a 3000 ms timeout gives retryAction, while against 5000 ms it
                // gives a response timer. With a timeout of 0 or less, 0 was waited and already
                // reaches it.
                if (retryDelay >= currentStage.getRespTimeout()) {
                    logger.d("LorvevelRaceFotaMgr", "timer = LongPacketTimer: delay 1000 ms to retryAction");
                    Handler handler = new Handler(host.getContext().getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            retryAction();
                        }
                    }, 1000L);
                } else {
                    logger.d("LorvevelRaceFotaMgr", "timer = LongPacketTimer: startRspTimer to retry");
                    retryCurrentStage();
                }
            }
            logger.d("LorvevelRaceFotaMgr", "timer = LongPacketTimer: stopped");
        }
    }

    protected void onAbnormalDisconnect() {
        throw null;
    }

    /**
     * Signals the thread and drops the reference only while the thread is alive; a finished
     * timer's reference stays until the next start replaces it.
     */
    public void cancelLongPacketTimer() {
        try {
            if (this.longPacketLock.tryLock() || this.longPacketLock.tryLock(5000, TimeUnit.MILLISECONDS)) {
                if (this.longPacketTimer != null && this.longPacketTimer.isAlive()) {
                    this.longPacketTimer.interrupt();
                    this.longPacketTimer = null;
                    this.logger.d("LorvevelRaceFotaMgr", "mTimerForLongPacket = null");
                }
            }
        } catch (Exception ex) {
            this.logger.e(ex);
        } finally {
            if (this.longPacketLock.isHeldByCurrentThread()) {
                this.longPacketLock.unlock();
            }
        }
    }

    public boolean isLongPacketMode() {
        return this.longPacketMode;
    }

    /**
     * Logs the message and passes it to every non-null listener.
     */
    public void notifyError(String message) {
        this.logger.d("", "fota_step = Error, error = " + message);
        Iterator iterator = this.listeners.iterator();

        while (iterator.hasNext()) {
            FotaCommandListener listener = (FotaCommandListener) iterator.next();
            if (listener != null) {
                listener.onError(message);
            }
        }

    }

    public void notifyStatus(String message) {
        this.logger.d("LorvevelRaceFotaMgr", "function = notifyAppListnerStatus(" + message + ")");
        Iterator iterator = this.listeners.iterator();

        while (iterator.hasNext()) {
            FotaCommandListener listener = (FotaCommandListener) iterator.next();
            if (listener != null) {
                listener.onStatus(message);
            }
        }

    }


    /**
     * Logs the role in hex with the level and passes both to each listener.
     */
    public void notifyBatteryStatus(byte role, int level) {
        this.logger.d("LorvevelRaceFotaMgr", "function = notifyBatteryStatus(" + HexUtil.toHexByte(role) + "; " + level + ")");
        Iterator iterator = this.listeners.iterator();

        while (iterator.hasNext()) {
            FotaCommandListener listener = (FotaCommandListener) iterator.next();
            if (listener != null) {
                listener.onBatteryStatus(role, level);
            }
        }

    }

    public void notifyFailure(FotaStatus2 status) {
        throw null;
    }

}
