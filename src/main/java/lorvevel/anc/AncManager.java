/*
 * Runs adaptive-ANC command stages against a host one at a time and routes the host's packets to
 * the running stage. Each enqueue method adds stages to stageQueue and calls pollStageQueue, which
 * starts the head stage only when none is current. Incoming packets go first to the device-data
 * and partner-info parsers. A packet the current stage accepts then either retries it, stops the
 * whole run, or moves on to the next queued stage. A response timer started by startRspTimer runs
 * RspTimeoutTask on its own thread. currentStage and the queue are shared by the packet thread,
 * the timer thread and callers, and stageLock serialises changes to the current stage.
 */
package lorvevel.anc;

import com.lorvevel.liblogger.LorvevelLogger;

import app.fota.util.HexUtil;
import app.link.CommandHeader;

import lorvevel.host.AbstractHost;
import lorvevel.host.HostDataListener;
import lorvevel.host.HostStateListener;
import lorvevel.host.TxScheduler;

import anc.command.AncOffStage;
import anc.command.AncOnStage;
import anc.command.CoefRelayStage;
import anc.command.ConnectTask;
import anc.command.EarCompensationStatusStage;
import anc.command.EnvironmentDetectionInfo1562Stage;
import anc.command.EnvironmentDetectionInfoStage;
import anc.command.EnvironmentDetectionStatusStage;
import anc.command.MmiStage;
import anc.command.ModuleIdStage;
import anc.command.SetEnvironmentDetectionStatusStage;
import anc.command.UpdateUserTriggerCoefStage;
import anc.command.UserTriggerStartStage;

import mmi.HostEventHandler;

import transport.Transport;

import parser.ConfigKeys;

import anc.data.AncDeviceData;
import app.frame.AncParamSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class AncManager implements HostEventHandler {

    /**
     * Default wait for a response. The timeout task and the stop-on-fail path both restore it, so
     * a value from setRspTimeoutMs lasts only until one of them runs.
     */
    public static int DEFAULT_RSP_TIMEOUT_MS = 2000;
    /**
     * 系统活躍鎖的逾時時間 (防死鎖)
     */
    private final int lockTimeoutMs = 5000;
    /**
     * 「rspTimer 活躍鎖」的逾時時間 (防死鎖)
     */
    private final int rspTimerLockTimeoutMs = 3000;

    LorvevelLogger logger = LorvevelLogger.getInstance();

    AncListenerManager listenerManager = AncListenerManager.getInstance();

    /**
     * Stages waiting to run, in order. It is a concurrent queue because the enqueue methods offer
     * to it without stageLock while the packet and timer threads poll it.
     */
    protected Queue<MmiStage> stageQueue = new ConcurrentLinkedQueue<>();

    /**
     * Read only when startRspTimer schedules a task, so changing it does not affect a timer that
     * is already running.
     */
    private int rspTimeoutMs = DEFAULT_RSP_TIMEOUT_MS;

    /**
     * When true, a stage that fails after its retries ends the whole run and empties the queue,
     * even if the stage itself does not ask to stop.
     */
    private boolean stopOnFail = false;

    private Transport transport;

    /**
     * 系統活躍鎖:保護目前正在進行的階段，確保同時間只有一個執行緒在操作<br>
     */
    ReentrantLock stageLock = new ReentrantLock();

    /**
     * rspTimer 活躍鎖: 確保不同線程對rspTimer的操作是原子性，且同一時間只有一個執行緒在對其操作。
     */
    ReentrantLock rspTimerLock = new ReentrantLock();

    /**
     * Set by handlePartnerInfo from each 0x0D00 packet. It becomes null when that packet lists no
     * pair whose first byte is 0x05.
     */
    private CommandHeader partnerInfo;

    /**
     * 目前正在進行的階段
     */
    private MmiStage currentStage;

    /**
     * 回應逾時timer
     */
    private Timer rspTimer;

    /**
     * 回應逾時事件
     */
    private TimerTask rspTimerTask;

    /**
     * Assigned only here, so isEnabled returns true.
     */
    private boolean enabled = true;

    String address;

    AbstractHost host;

    /**
     * Field initialisers run before the constructor body, so both listener objects already exist
     * when they are registered under the same tag.
     */
    public AncManager(String address, AbstractHost host, Transport transport) {
        this.address = address;
        this.host = host;
        this.host.registerCommandListener("LorvevelAncMgr", this.hostStateListener);
        this.host.registerHostListener("LorvevelAncMgr", this.hostPacketListener);
        this.transport = transport;
    }

    /**
     * Returns true when the packet was handled here or dropped: device data, a matched response, a
     * lock timeout or an exception. Returns false when there is no current stage, the stage is not
     * waiting, or the stage rejects the packet.
     */
    private HostDataListener hostPacketListener = new HostDataListener() {
        @Override
        public boolean onHostPacketReceived(byte[] packet) {
            try {
                // A quick tryLock is followed by a bounded wait. If the lock is still busy after
                // lockTimeoutMs, the packet is dropped and reported as handled, so the host thread
                // is never blocked for longer than that.
                if (!stageLock.tryLock()) {
                    if (!stageLock.tryLock(lockTimeoutMs, TimeUnit.MILLISECONDS)) {
                        return true;
                    }
                }

                // Bytes 4 and 5 form the id and byte 1 is the type. A packet shorter than six
                // bytes throws here, and the catch below treats it as handled.
                final int raceId = HexUtil.bytesToUnsignedShort(packet[5], packet[4]);
                byte type = packet[1];

                // Device-data packets are consumed before any stage sees them. A stage waiting for
                // 0x0E15 or 0x0E18 with type 0x5D and byte 6 equal to 3 never receives that
                // packet.
                if (handleDeviceData(raceId, packet, type))
                    return true;

                // The result is ignored, so a 0x0D00 packet still goes on to be matched against
                // the current stage.
                handlePartnerInfo(raceId, packet, type);

                if (currentStage != null) {
                    if (!currentStage.isWaitingResp()) {
                        logger.d("LorvevelAncMgr", "mIsWaitingResp == false");
                    } else {
                        logger.d("LorvevelAncMgr",  "packet: " + HexUtil.toHexString(packet));
                        // Only a packet the stage accepts stops the timer. Unrelated packets leave
                        // the timeout counting.
                        if (currentStage.isExpectedResp(raceId, type, packet)) {
                            stopRspTimer();

                            // The stage records the response first, because its success status is
                            // read only after handleResp.
                            currentStage.handleResp(raceId, packet, type);
                            if (currentStage.isRespStatusSuccess()) {
                                listenerManager.onStageDone(currentStage.getSimpleName());
                            } else {
                                // When the stage retries, it stays current and the queue does not
                                // advance.
                                if (currentStage.doRetry()) {
                                    return true;
                                } else {
                                    // A failure with neither flag set falls through and the next
                                    // stage starts as it would after a success, only without
                                    // onStageDone.
                                    if (stopOnFail || currentStage.isStopWhenFail()) {
                                        logger.d("LorvevelAncMgr", "stop when fail");
                                        setRspTimeoutMs(DEFAULT_RSP_TIMEOUT_MS);
                                        // The name is captured before currentStage is cleared,
                                        // because the listener needs it after the stage is
                                        // dropped.
                                        String stageName = currentStage.getSimpleName();
                                        clearStageQueue();
                                        currentStage.cleanup();
                                        currentStage = null;
                                        host.cancelSchedule("LorvevelANC");
                                        logger.d("LorvevelAncMgr", "gLorvevelAncListenerMgr.onStopped()");
                                        listenerManager.notifyStopped(stageName);
                                        return true;
                                    }
                                }
                            }
                            // Advances to the next stage after a success or a tolerated failure.
                            // The timer was already stopped above, so the new stage starts with
                            // none running.
                            currentStage = stageQueue.poll();
                            if (currentStage != null) {
                                logger.d("LorvevelAncMgr", "mCurrentStage = " + currentStage.getSimpleName());
                                currentStage.start();
                                return true;
                            } else {
                                logger.d("LorvevelAncMgr", "mCurrentStage == null");
                                // With nothing left to run, the host schedule under the
                                // "LorvevelANC" tag is cancelled.
                                host.cancelSchedule("LorvevelANC");
                                return true;
                            }

                        } else {
                            logger.d("LorvevelAncMgr", "not the expected race ID or Type");
                        }
                    }
                }
            } catch (Exception ex) {
                // Any error, such as a short packet or an exception thrown by a stage, is logged
                // and the packet counts as handled.
                logger.e(ex);
                return true;
            } finally {
                // The finally block is also reached when the lock was never taken. The guard
                // avoids the IllegalMonitorStateException that unlocking without holding the lock
                // would raise.
                if (stageLock.isHeldByCurrentThread())
                    stageLock.unlock();
            }
            return false;
        }

        @Override
        public void onHostScheduleTimeout(TxScheduler.TxData txData) {

        }
    };

    private HostStateListener hostStateListener = new HostStateListener() {

        @Override
        public void onHostInitialized() {
            host.setParser(ConfigKeys.MmiEventId.H4);

            try {
                // A reinitialised host starts with an empty queue and no current stage. If the
                // lock is not free within lockTimeoutMs, the reset is skipped.
                if (stageLock.tryLock() || stageLock.tryLock(lockTimeoutMs, TimeUnit.MILLISECONDS)) {
                    stageQueue.clear();
                    currentStage = null;
                }
            } catch (Exception ex) {
                logger.e(ex);
            } finally {
                if (stageLock.isHeldByCurrentThread())
                    stageLock.unlock();
            }
        }

        @Override
        public void onHostWaitingConnectable() {

        }

        @Override
        public void onHostConnected() {

        }

        @Override
        public void onHostError(int err) {

        }

        @Override
        public void onHostDisconnected() {
            logger.d("LorvevelAncMgr", "onHostDisconnected reopen flag: " + host.isEnabled());
            // The timer is stopped so no timeout fires for a response that cannot arrive. The
            // current stage and the queue are left as they are.
            stopRspTimer();

            if (host.isEnabled()) {
                // Reopens only when the host reports itself enabled.
                host.reopen2();
            }

        }

    };

    /**
     * rspTimeout 的類別
     */
    class RspTimeoutTask extends TimerTask {
        @Override
        public void run() {
            logger.d("LorvevelAncMgr", "RspTimeoutTask()");
            // The default timeout is restored before the lock is taken, so it is restored even
            // when this task turns out to be stale and returns.
            setRspTimeoutMs(DEFAULT_RSP_TIMEOUT_MS);
            try {
                if (!stageLock.tryLock()) {
                    if (!stageLock.tryLock(lockTimeoutMs, TimeUnit.MILLISECONDS)) {
                        return;
                    }
                }

                // A task that was replaced or stopped while waiting for the lock does nothing.
                if (rspTimerTask != this) {
                    return;
                }

                // Clears the timer reference once this task is confirmed current. The next
                // startRspTimer creates a fresh Timer either way.
                rspTimer = null;
                if (currentStage == null) {
                    host.cancelSchedule("LorvevelANC");
                } else {
                    String stageSimpleName = currentStage.getSimpleName();
                    logger.d("LorvevelAncMgr", stageSimpleName + ": RspTimeoutTask");
                    // If the stage retries, it stays current. Otherwise the queue is emptied and
                    // the run ends.
                    if (!currentStage.doRetry()) {
                        clearStageQueue();
                        // The flag is read before currentStage is cleared, because it cannot be
                        // read from the stage afterwards.
                        boolean stopWhenFail = currentStage.isStopWhenFail();
                        currentStage = null;
                        host.cancelSchedule("LorvevelANC");
                        // Listeners get notifyStopped when either stop flag is set, and
                        // notifyResponseTimeout otherwise. The queue has been emptied in both
                        // cases.
                        if (stopWhenFail || stopOnFail) {
                            logger.d("LorvevelAncMgr", "doRetry() return false, stop");
                            logger.d("LorvevelAncMgr", "gLorvevelAncListenerMgr.onStopped()");
                            listenerManager.notifyStopped(stageSimpleName);
                        } else {
                            logger.d("LorvevelAncMgr", "gLorvevelAncListenerMgr.onResponseTimeout()");
                            listenerManager.notifyResponseTimeout();
                        }
                    }
                }

            } catch (Exception ex) {
                logger.e(ex);
            } finally {
                if (stageLock.isHeldByCurrentThread())
                    stageLock.unlock();
            }
        }
    }

    /**
     * 解析裝置資料封包，成功時通知 module id 300 的監聽者
     */
    private boolean handleDeviceData(int raceId, byte[] packet, int type) {
        // At least 16 bytes are needed because indexes up to 15 are read. The type is tested on
        // packet[1] directly, which is the same byte the caller passed in.
        if (packet.length >= 16 && packet[1] == 0x5D &&
                (raceId == 0x0E15 || raceId == 0x0E18) && packet[6] == 0x03) {
            // The raw value is in hundredths: a raw 250 gives a volume of 2.5. The gains are
            // passed on unscaled.
            double leftVolume = (double) HexUtil.bytesToShort(packet[8], packet[7]) / 100;
            double rightVolume = (double) HexUtil.bytesToShort(packet[10], packet[9]) / 100;
            byte anc70Gain = packet[11];
            short anc77Gain = HexUtil.bytesToShort(packet[13], packet[12]);
            short psapGain = HexUtil.bytesToShort(packet[15], packet[14]);
            AncDeviceData data = new AncDeviceData(anc70Gain, leftVolume, rightVolume, anc77Gain, psapGain);
            logger.d("LorvevelAncMgr", "notifyUpdateDeviceData: module id = 300");
            listenerManager.notifyDeviceData(300, data);
            return true;
        }
        return false;
    }

    /**
     * 解析成對資訊封包，尋找 partner (first == 0x05) 並保存
     */
    private boolean handlePartnerInfo(int raceId, byte[] packet, int type) {
        if ((type == 0x5B || type == 0x5D) && raceId == 0x0D00) {
            List<CommandHeader> headers = new ArrayList<>();
            // Bytes are read in pairs from index 6, and an odd trailing byte is skipped. An
            // 11-byte packet yields pairs (6,7) and (8,9), and byte 10 is ignored.
            for (int i = 6; i < packet.length-1; i+=2) {
                CommandHeader header = new CommandHeader();
                header.first = packet[i];
                header.second = packet[i + 1];
                headers.add(header);
            }
            CommandHeader partnerHdr = null;
            for (CommandHeader hdr : headers) {
                // The first pair whose first byte is 0x05 wins, and later ones are ignored.
                if (hdr.first == 0x05) {
                    partnerHdr = hdr;
                    break;
                }
            }
            logger.d("LorvevelAncMgr", partnerHdr == null ? "partner not existing" :  "partner found");
            setPartnerInfo(partnerHdr);
            return true;
        }
        return false;
    }

    /**
     * Returns false unless the current stage's name is "AncStageStartAncUserTrigger". In that case
     * it stops that stage and returns true. currentStage is read without stageLock.
     */
    public boolean triggerAncUserStart() {
        if (currentStage == null) {
            return false;
        }
        if (currentStage.getSimpleName() != "AncStageStartAncUserTrigger") {
            return false;
        }

        ((UserTriggerStartStage) currentStage).stop();
        return true;
    }

    /**
     * The previous timer and task are stopped first, so at most one task stays scheduled. If
     * rspTimerLock is not free within rspTimerLockTimeoutMs, no timer starts.
     */
    public void startRspTimer() {
        logger.d("LorvevelAncMgr", "startRspTimer()");
        try {
            if (rspTimerLock.tryLock() || rspTimerLock.tryLock(rspTimerLockTimeoutMs, TimeUnit.MILLISECONDS)) {
                // rspTimerLock is reentrant, so the nested call's tryLock succeeds on this thread.
                stopRspTimer();
                rspTimer = new Timer();
                rspTimerTask = new RspTimeoutTask();
                rspTimer.schedule(rspTimerTask, rspTimeoutMs);
                logger.d("LorvevelAncMgr", "Rsp Timer started with timeout(ms): " + rspTimeoutMs);
            }

        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (rspTimerLock.isHeldByCurrentThread())
                rspTimerLock.unlock();
        }
    }

    /**
     * Cancelling the Timer discards its pending task. Clearing rspTimerTask makes a task that
     * already fired, and is waiting on stageLock, see that it is stale and return.
     */
    public void stopRspTimer() {
        logger.d("LorvevelAncMgr", "stopRspTimer()");
        try {
            if (rspTimerLock.tryLock() || rspTimerLock.tryLock(rspTimerLockTimeoutMs, TimeUnit.MILLISECONDS)) {
                if (rspTimer != null) {
                    rspTimer.cancel();
                    rspTimer = null;
                }

                if (rspTimerTask != null) {
                    rspTimerTask.cancel();
                    rspTimerTask = null;
                }
            }

        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (rspTimerLock.isHeldByCurrentThread())
                rspTimerLock.unlock();

        }
    }

    /**
     * The queue is off, coefficient update, coefficient relay for the left device only, then on.
     * agentIsRight is written to a static ConnectTask field, so every instance sees it.
     */
    public void enqueueStartAnc(boolean isLeftDevice, boolean agentIsRight, AncParamSet targetParamSet) {
        ConnectTask.agentIsRight = agentIsRight;
        stageQueue.offer(new AncOffStage(this));
        stageQueue.offer(new UpdateUserTriggerCoefStage(this, 0, true, targetParamSet));

        if (isLeftDevice) {
            stageQueue.offer(new CoefRelayStage(this, 0, true, targetParamSet));
        }
        stageQueue.offer(new AncOnStage(this));
        pollStageQueue();
    }

    /**
     * Same order as enqueueStartAnc, but the update and relay stages get false and no parameter
     * set.
     */
    public void enqueueStopAnc(boolean isLeftDevice) {
        stageQueue.offer(new AncOffStage(this));
        stageQueue.offer(new UpdateUserTriggerCoefStage(this, 0, false));

        if (isLeftDevice) {
            stageQueue.offer(new CoefRelayStage(this, 0, false));
        }
        stageQueue.offer(new AncOnStage(this));
        pollStageQueue();
    }

    public void registerListener(String tag, AncUserTriggerListener listener) {
        listenerManager.register(tag, listener);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public CommandHeader getPartnerInfo() {
        return partnerInfo;
    }

    /**
     * ModuleIdStage is queued only for a ready device. EarCompensationStatusStage is always
     * queued.
     */
    public void enqueueQuery(boolean deviceReady) {
        if (deviceReady) {
            stageQueue.offer(new ModuleIdStage(this));
        }
        stageQueue.offer(new EarCompensationStatusStage(this));
        pollStageQueue();
    }

    public void enqueueSetMode() {
        stageQueue.offer(new EnvironmentDetectionInfoStage(this));
        pollStageQueue();
    }

    public void enqueueSetGain() {
        stageQueue.offer(new EnvironmentDetectionInfo1562Stage(this));
        pollStageQueue();
    }

    public void enqueueSetFilter() {
        stageQueue.offer(new EnvironmentDetectionStatusStage(this));
        pollStageQueue();
    }

    /**
     * The environment detection calls under the names the AB1562 control uses: its info comes
     * from the 0x0E18 stage.
     */
    public void getDetectionStatus() {
        enqueueSetFilter();
    }

    public void getDetectionInfo() {
        enqueueSetGain();
    }

    public void setDetectionEnabled(boolean turnOn) {
        enqueueSetParams(turnOn);
    }

    public AbstractHost getHost() {
        return host;
    }

    /**
     * Lets a stage end itself without a packet. A call naming a stage other than the current one
     * is ignored, so a late call from a replaced stage does not advance the queue.
     */
    public void onStageFinished(String stageSimpleName) {
        logger.d("LorvevelAncMgr", "onHostPacketReceived");
        try {
            if (!stageLock.tryLock()) {
                if (!stageLock.tryLock(lockTimeoutMs, TimeUnit.MILLISECONDS)) {
                    return;
                }
            }

            if (currentStage == null || currentStage.getSimpleName() != stageSimpleName){
                return;
            }

            stopRspTimer();
            currentStage = stageQueue.poll();
            if (currentStage != null) {
                logger.d("LorvevelAncMgr", "mCurrentStage = " + currentStage.getSimpleName());
                currentStage.start();
            } else {
                logger.d("LorvevelAncMgr", "mCurrentStage == null");
                host.cancelSchedule("LorvevelANC");
            }

        } catch (Exception ex) {
            logger.e(ex);
        } finally {
            if (stageLock.isHeldByCurrentThread())
                stageLock.unlock();
        }
    }

    /**
     * Synchronised on this instance rather than on stageLock, so it can run while another thread
     * holds stageLock.
     */
    public synchronized void clearStageQueue() {
        if (stageQueue != null) {
            stageQueue.clear();
        }
    }

    /**
     * The delay is carried by an AncOnStage built with ms, and it runs in queue order like any
     * other stage.
     */
    public void enqueueDelayed(int ms) {
        stageQueue.offer(new AncOnStage(this, ms));
        pollStageQueue();
    }

    public void setPartnerInfo(CommandHeader partnerInfo) {
        this.partnerInfo = partnerInfo;
    }

    public void enqueueSetParams(boolean turnOn) {
        stageQueue.offer(new SetEnvironmentDetectionStatusStage(this, turnOn));
        pollStageQueue();
    }

    public void setStopOnFail(boolean stopOnfail) {
        this.stopOnFail = stopOnfail;
    }

    /**
     * Takes effect at the next startRspTimer. The timeout task and the stop-on-fail path reset it
     * to the default.
     */
    public void setRspTimeoutMs(int rspTimeoutMs) {
        this.rspTimeoutMs = rspTimeoutMs;
    }

    /**
     * Starts the adaptive-ANC user trigger: hasPartner says whether a partner takes part,
     * agentIsRight whether the agent is the right earbud (its coefficients are then the second ones).
     */
    public void startUserTrigger(boolean hasPartner, boolean agentIsRight) {
        // Uses the same static ConnectTask flag as enqueueStartAnc. The stage waits behind any
        // stages already queued.
        ConnectTask.agentIsRight = agentIsRight;
        stageQueue.offer(new UserTriggerStartStage(this, hasPartner, agentIsRight));
        pollStageQueue();
    }

    /**
     * Starts a stage only when none is current. Otherwise the running stage moves the queue
     * forward through a matched response, onStageFinished or a timeout. If stageLock is not free
     * within lockTimeoutMs, the new stages stay queued until the queue next advances.
     */
    public synchronized void pollStageQueue() {
        logger.d("LorvevelAncMgr", "startPollStageQueue");
        try {
            if (stageLock.tryLock() || stageLock.tryLock(lockTimeoutMs, TimeUnit.MILLISECONDS)) {
                if (currentStage == null) {
                    currentStage = stageQueue.poll();
                    currentStage.start();
                } else {
                    logger.d("LorvevelAncMgr", "mCurrentStage is " + currentStage.getSimpleName());
                }
            }
        } catch (Exception ex) {
            logger.e(ex);
        } finally {
            if (stageLock.isHeldByCurrentThread())
                stageLock.unlock();
        }
    }

}
