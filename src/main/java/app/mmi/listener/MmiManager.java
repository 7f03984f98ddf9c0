/*
 * Runs device commands one stage at a time. The enqueue methods push stages onto stageQueue and
 * call startStagePoll, which starts the head stage only when none is current. The packet listener
 * first consumes share-mode and status notifications and records partner-list data, then offers
 * the packet to the current stage. A matching response stops the response timer and either
 * advances the queue, retries, or clears everything and reports onStopped. RspTimeoutTask applies
 * the same retry/stop rules when no response arrives. stageLock guards currentStage across the
 * timer thread and host callbacks, and timerLock guards the timer fields.
 */
package app.mmi.listener;

import com.lorvevel.liblogger.LorvevelLogger;

import lorvevel.host.AbstractHost;
import lorvevel.host.HostDataListener;
import lorvevel.host.HostStateListener;
import lorvevel.host.TxScheduler;
import app.fota.util.HexUtil;
import app.link.CommandHeader;
import app.mmi.AgentSetupStage;
import mmi.BaseStage;
import app.mmi.MmiStageSetKeyMap;
import app.mmi.MmiStageSetKeyMapRelay;
import app.mmi.MmiStageSetPeerKeyMap;
import app.mmi.MmiStageSetPeerKeyMapRelay;
import app.mmi.ModeSwitchStage;
import app.mmi.PartnerSetupStage;
import app.mmi.SetModeStage;
import app.mmi.ShareModeOnStage;
import app.mmi.ShareModeStopStage;
import app.mmi.Stage;
import app.role.DeviceRole2;
import mmi.HostEventHandler;
import com.lorvevel.libcommon.stage.ILorvevelStageMgr;
import transport.Transport;
import parser.ConfigKeys;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class MmiManager implements HostEventHandler, ILorvevelStageMgr {

    /**
     * Last pair found by handlePartnerList; set back to null whenever a 0xD00 list has no pair
     * whose first byte is 5.
     */
    private CommandHeader partnerInfo;

    /**
     * Public static and mutable. Both the timeout task and the stop-on-failure path reset
     * rspTimeoutMs to this value, so a custom setRspTimeout lasts only until the next timeout or
     * stop.
     */
    public static int defaultTimeoutMs = 2000;
    LorvevelLogger logger = LorvevelLogger.getInstance();
    // 监听器
    MmiListenerMgr listenerMgr = MmiListenerMgr.getInstance();
    // 单stage队列
    protected Queue<Stage> stageQueue = new ConcurrentLinkedQueue<>();

    /**
     * The stage in flight; null means startStagePoll may start the next queued stage. It is read
     * and written under stageLock by the poller, the packet listener, the timeout task and
     * onHostInitialized.
     */
    private Stage currentStage;
    private int rspTimeoutMs = defaultTimeoutMs;
    /**
     * When true, any stage that fails without retrying ends the run with onStopped, even if the
     * stage itself does not ask to stop on failure.
     */
    private boolean stopOnFail = false;

    private boolean shareMode = false;

    private Timer rspTimer;
    private TimerTask rspTimerTask;


    /**
     * Each lock is tried first without waiting and then with this bounded wait. If both attempts
     * fail, the guarded work is skipped rather than deferred.
     */
    private final int lockTimeoutMs = 5000;
    private final int timerLockTimeoutMs = 3000;
    ReentrantLock stageLock = new ReentrantLock();
    ReentrantLock timerLock = new ReentrantLock();
    private HostDataListener hostPacketListener;
    private HostStateListener hostStateListener;

    String name;
    AbstractHost host;
    private Transport context;

    /**
     * Runs on the java.util.Timer thread once rspTimeoutMs passes without a matching response.
     */
    class RspTimeoutTask extends TimerTask {
        // 响应超时：重试当前stage，或停止并通知监听器
        @Override
        public void run() {
            logger.d("AirohaMmiMgr158x", "RspTimeoutTask()");
            // The timeout is reset before anything else, so any timer started afterwards uses the
            // default again.
            setRspTimeout(defaultTimeoutMs);

            Stage stage;
            try {
                // 获取锁
                if (!stageLock.tryLock() && !stageLock.tryLock(lockTimeoutMs, TimeUnit.MILLISECONDS)) {
                    // If the lock cannot be taken in time, this timeout is dropped: no retry, no
                    // stop and no notification.
                    return;
                }

                // The timer has fired its single task, so the reference is cleared and
                // stopRspTimer will not cancel it again.
                rspTimer = null;

                stage = currentStage;
                // No stage in flight: only the host schedule is cancelled and no listener is told.
                if (stage == null) {
                    host.cancelSchedule("LorvevelMMI158x");
                    return;
                }
                String from = stage.getSimpleName();
                logger.d("AirohaMmiMgr158x", from + ": RspTimeoutTask");

                // A retrying stage stays current and the queue is left intact.
                if (stage.doRetry()) {
                    return;
                }

                // A failure without retry drops every queued stage before any listener is told, so
                // a listener that enqueues new stages starts from an empty queue.
                clearStages();
                boolean stopFail = stage.isStopWhenFail();
                currentStage = null;
                host.cancelSchedule("LorvevelMMI158x");

                // Listeners get onStopped when either the stage or the manager asks to stop on
                // failure, and onResponseTimeout otherwise; in both cases the queue is already
                // empty and currentStage is null.
                if (stopFail || stopOnFail) {
                    logger.d("AirohaMmiMgr158x", "doRetry() return false, stop");
                    logger.d("AirohaMmiMgr158x", "gLorvevelMmiListenerMgr.onStopped()");
                    listenerMgr.notifyStopped(from);
                    return;
                }

                logger.d("AirohaMmiMgr158x", "gLorvevelMmiListenerMgr.onResponseTimeout()");
                listenerMgr.notifyResponseTimeout();
            } catch (Exception ex) {
                // Exceptions are logged only; the finally block still releases the lock if this
                // thread holds it.
                logger.e(ex);
            } finally {
                if (stageLock.isHeldByCurrentThread()) {
                    stageLock.unlock();
                }
            }

        }
    }

    public AbstractHost getHost() {
        return host;
    }

    public MmiManager(String name, AbstractHost host, Transport context) {
        // Both listeners are created before registration because the registration calls take these
        // objects. The state listener goes in through registerCommandListener and the packet
        // listener through registerHostListener, both under one tag.
        hostPacketListener = hostPacketListener();
        hostStateListener = hostStateListener();
        this.name = name;
        this.host = host;
        this.host.registerCommandListener("AirohaMmiMgr158x", hostStateListener);
        this.host.registerHostListener("AirohaMmiMgr158x", hostPacketListener);
        this.context = context;
    }

    public void addListener(String tag, MmiListener l) {
        listenerMgr.addListener(tag, l);
    }

    // 将设备角色加入队列
    public void enqueueRoleStages(DeviceRole2 role) {
        // AGENT queues only AgentSetupStage and PARTNER only PartnerSetupStage. Any other value,
        // including null, queues both, with the agent stage first.
        if (role != DeviceRole2.PARTNER) {
            stageQueue.offer(new AgentSetupStage(this));
        }
        if (role != DeviceRole2.AGENT) {
            stageQueue.offer( new PartnerSetupStage(this));
        }
        startStagePoll();
    }

    // 启动共享模式 share or unshared
    public void enqueueShareStages(boolean setVal, boolean resetVal) {
        // Both flags true queues start then stop, in that order. Both false queues nothing but
        // still calls startStagePoll.
        if (setVal) {
            stageQueue.offer(new ShareModeOnStage(this));
        }
        if (resetVal) {
            stageQueue.offer(new ShareModeStopStage(this));
        }
        startStagePoll();
    }



    public void enqueueSetupStages(boolean add, boolean relay) {
        // add queues the key map, peer key map and ModeSwitchStage; relay queues the relay
        // variants and SetModeStage. Both groups pass the same short -3370, and with both flags
        // set all six stages run in this order.
        if (add) {
            stageQueue.offer(new MmiStageSetKeyMap(this));
            stageQueue.offer(new MmiStageSetPeerKeyMap(this));
            stageQueue.offer(new ModeSwitchStage(this, (short) -3370));
        }
        if (relay) {
            stageQueue.offer(new MmiStageSetKeyMapRelay(this));
            stageQueue.offer(new MmiStageSetPeerKeyMapRelay(this));
            stageQueue.offer(new SetModeStage(this, (short) -3370));
        }
        startStagePoll();
    }

    // 清空队列
    public synchronized void clearStages() {
        // Synchronized on this, not on stageLock. It is called from the timeout task and the
        // packet listener while they already hold stageLock.
        if (stageQueue != null) {
            stageQueue.clear();
        }
    }

    public void setShareMode(boolean shareMode) {
        this.shareMode = shareMode;
        // BaseStage.shareMode is static, so this value is shared by every BaseStage no matter
        // which manager set it.
        BaseStage.shareMode = shareMode;
    }

    public void setPartnerInfo(CommandHeader partner) {
        this.partnerInfo = partner;
    }

    public CommandHeader getPartnerInfo() {
        return partnerInfo;
    }

    /**
     * A key-map write's result for one role (status 0 = written).
     */
    public void reportStatus(byte role, byte status) {
        listenerMgr.notifyLock(role, status);
    }

    public synchronized void startStagePoll() {
        logger.d("AirohaMmiMgr158x", "startPollStageQueue");
        try {
            if (stageLock.tryLock() || stageLock.tryLock(lockTimeoutMs, TimeUnit.MILLISECONDS)) {
                // New stages wait here when one is in flight; the packet listener starts them one
                // by one after each matching response.
                if (currentStage == null) {
                    Stage stage = stageQueue.poll();
                    // currentStage is assigned before start() while stageLock is held, so any
                    // packet handled after the lock is released is matched against this stage.
                    currentStage = stage;
                    stage.start();
                } else {
                    logger.d("AirohaMmiMgr158x", "mCurrentStage is " + currentStage.getSimpleName());
                }
            }
        } catch (Exception ex) {
            logger.e(ex);
        } finally {
            if (stageLock.isHeldByCurrentThread()) {
                stageLock.unlock();
            }
        }
    }

    public void setStopOnFail(boolean stopOnFail) {
        // Applies to both failure paths: a failed response in the packet listener and a response
        // timeout.
        this.stopOnFail = stopOnFail;
    }

    public void setRspTimeout(int timeout) {
        this.rspTimeoutMs = timeout;
    }

    public void startRspTimer() {

        logger.d("AirohaMmiMgr158x", "startRspTimer()");
        try {
            if (timerLock.tryLock() || timerLock.tryLock(timerLockTimeoutMs, TimeUnit.MILLISECONDS)) {
                // Cancelling first leaves at most one pending timeout. stopRspTimer re-acquires
                // the reentrant timerLock and releases it once, so this method still holds the
                // lock afterwards. Each call then creates a new Timer thread and task; after
                // setRspTimeout(5000) the task fires 5000 ms later unless it is cancelled first.
                stopRspTimer();
                rspTimer = new Timer();
                rspTimerTask = new RspTimeoutTask();
                rspTimer.schedule(rspTimerTask, rspTimeoutMs);
                logger.d("AirohaMmiMgr158x", "Rsp Timer started with timeout(ms): " + rspTimeoutMs);
            }
        } catch (Exception ex) {
            logger.e(ex);
        } finally {
            timerLock.unlock();
        }
    }

    public void stopRspTimer() {
        logger.d("AirohaMmiMgr158x", "stopRspTimer()");
        try {
            if (timerLock.tryLock() || timerLock.tryLock(timerLockTimeoutMs, TimeUnit.MILLISECONDS)) {

                if (rspTimer != null) {
                    // Timer.cancel discards scheduled tasks but does not interrupt a task that is
                    // already running.
                    rspTimer.cancel();
                    rspTimer = null;
                }

                if (rspTimerTask != null) {
                    rspTimerTask.cancel();
                    rspTimerTask = null;
                }
            }
        } catch (Exception ex) {
            logger.e(ex);
        } finally {
            timerLock.unlock();
        }
    }

    private HostDataListener hostPacketListener() {
        return new HostDataListener() {
            @Override
            public boolean onHostPacketReceived(byte[] response) {
                boolean consumed = false;

                Stage stage;
                try {
                    if (stageLock.tryLock() || stageLock.tryLock(lockTimeoutMs, TimeUnit.MILLISECONDS)) {
                        // The id is built from bytes 5 and 4 and the tag is byte 1. A packet too
                        // short for these reads throws, and the catch reports it as consumed.
                        int mmiId = HexUtil.bytesToUnsignedShort(response[5], response[4]);
                        byte mmiTag = response[1];

                        // Share-mode and status notifications are consumed before any stage sees
                        // them, so they never advance the queue.
                        if (handleShareMode(mmiId, response, mmiTag)) {
                            return true;
                        }
                        if (handleNotifyStatus(mmiId, response, mmiTag)) {
                            return true;
                        }
                        // 在进入后续处理前处理设备列表情况
                        handlePartnerList(mmiId, response, mmiTag);

                        // handlePartnerList's result is ignored, so a partner-list packet also
                        // reaches the current stage, which may be waiting for it.
                        stage = currentStage;
                        if (stage != null) {
                            // A packet that arrives while the stage is not waiting is only logged
                            // and returned as unconsumed.
                            if (!stage.isWaitingResp()) {
                                logger.d("AirohaMmiMgr158x", "mIsWaitingResp == false");
                            } else {
                                logger.d("AirohaMmiMgr158x", "packet: " + HexUtil.toHexString(response));
                                if (stage.isExpectedResp(mmiId, mmiTag, response)) {
                                    // The timer is stopped before handleResp, so slow response
                                    // handling cannot trigger a timeout for a response already
                                    // matched.
                                    stopRspTimer();

                                    stage.handleResp(mmiId, response, mmiTag);
                                    if (stage.isRespStatusSuccess()) {
                                        listenerMgr.notifyRespSuccess(stage.getSimpleName());
                                    } else {
                                        if (stage.doRetry()) {
                                            // A retrying stage stays current and the packet counts
                                            // as consumed.
                                            return true;
                                        }
                                        // Unlike the timeout path, this stop also calls
                                        // stage.cleanup() before listeners hear onStopped.
                                        if (stopOnFail || stage.isStopWhenFail()) {
                                            logger.d("AirohaMmiMgr158x", "stop when fail");
                                            setRspTimeout(defaultTimeoutMs);
                                            String fromStage = stage.getSimpleName();
                                            clearStages();
                                            stage.cleanup();
                                            currentStage = null;
                                            host.cancelSchedule("LorvevelMMI158x");
                                            logger.d("AirohaMmiMgr158x", "gLorvevelMmiListenerMgr.onStopped()");
                                            listenerMgr.notifyStopped(fromStage);
                                            return true;
                                        }
                                    }

                                    // Reached on success, or on a failure that neither retries nor
                                    // stops. Either way the next queued stage starts, so such a
                                    // failure does not block later stages.
                                    consumed = true;
                                    currentStage = stageQueue.poll();
                                    if (currentStage != null) {
                                        logger.d("AirohaMmiMgr158x", "mCurrentStage = " + currentStage.getSimpleName());
                                        stage = currentStage;
                                        stage.start();
                                    } else {
                                        logger.d("AirohaMmiMgr158x", "mCurrentStage == null");
                                        // Queue exhausted: the host schedule is cancelled and
                                        // currentStage stays null for the next startStagePoll.
                                        host.cancelSchedule("LorvevelMMI158x");
                                    }
                                } else {
                                    logger.d("AirohaMmiMgr158x", "not the expected race ID or Type");
                                }
                            }
                        }

                    } else {
                        // 未获取到锁时视为已处理
                        return true;
                    }
                } catch (Exception ex) {
                    logger.e(ex);
                    // Any exception, including one from a short packet or from a stage, is logged
                    // and the packet is reported as consumed.
                    return true;
                } finally {
                    if (stageLock.isHeldByCurrentThread()) {
                        stageLock.unlock();
                    }
                }

                return consumed;
            }

            @Override
            public void onHostScheduleTimeout(TxScheduler.TxData txData) {

            }
        };
    }

    private boolean handleNotifyStatus(int mmiId, byte[] response, byte mmiTag) {
        // Requires at least 9 bytes, tag 92 in byte 1 and id 0x2C82; anything else falls through
        // to the other handlers.
        if (response.length < 9) {
            return false;
        }
        if (response[1] != 92) {
            return false;
        }
        if (mmiId != 0x2C82) {
            return false;
        }
        logger.d("AirohaMmiMgr158x", "Get app common notify for status update from device.");
        logger.d("AirohaMmiMgr158x", "notify packet = " + HexUtil.toHexString(response));
        // The module id is built from bytes 6..7 and the code from byte 8. These bytes are
        // sign-extended, so values of 0x80 and above come out negative. Listeners receive 200 +
        // moduleId.
        int moduleId = (response[7] << 8) + (response[6]);
        int code = (response[8]);
        logger.d("AirohaMmiMgr158x", "notifyUpdateDeviceStatus: module id = " + moduleId + ", status code = " + code);
        // Example: bytes 6..8 = 0x03, 0x00, 0x01 give moduleId 3, so listeners get module 203 with
        // status 1.
        listenerMgr.notifyModuleStatus(200 + moduleId, code);
        return true;
    }

    private boolean handlePartnerList(int mmiId, byte[] packet, byte mmiTag) {
        // Accepts tag 0x5B or 0x5D together with id 0xD00.
        if (mmiTag != 0x5B) {
            if (mmiTag != 0x5D) {
                return false;
            }
        }
        if (mmiId != 0xD00) {
            return false;
        }

        List<CommandHeader> pairs = new ArrayList<>();
        // 从第6字节起每两个字节为一对
        for (int i = 6; i < packet.length - 1; i += 2) {
            CommandHeader pair = new CommandHeader();
            pair.first = packet[i];
            pair.second = packet[i + 1];
            pairs.add(pair);
        }

        // 查找标识为 5 的伙伴项
        CommandHeader partner = null;
        for (CommandHeader pair : pairs) {
            if (pair.first == 5) {
                partner = pair;
                break;
            }
        }
        if (partner == null) {
            logger.d("AirohaMmiMgr158x", "partner not existing");
        } else {
            logger.d("AirohaMmiMgr158x", "partner found");
        }
        // Overwritten on every matching list, with null when no pair has first byte 5, so it
        // reflects only the latest list.
        setPartnerInfo(partner);
        return true;
    }

    private boolean handleShareMode(int mmiId, byte[] response, byte mmiTag) {
        if (mmiTag != 0x5a) {
            return false;
        }
        if (mmiId != 0x901) {
            return false;
        }
        if (response.length < 9) {
            return false;
        }
        // Module id 12 must come from bytes 7 and 6. Once all checks match, the packet is consumed
        // even when byte 8 is nonzero and no listener is told.
        short moduleId = HexUtil.bytesToShort(response[7], response[6]);
        if (moduleId != 12) {
            return false;
        }
        logger.d("AirohaMmiMgr158x", "isDeviceShareModeNotify");
        if (response[8] == 0) {
            // 分享状态发生变化
            byte shareState = response[9];
            listenerMgr.notifyShareModeState(shareState);
        }
        return true;
    }

    private HostStateListener hostStateListener() {
        return new HostStateListener() {
            @Override
            public void onHostConnected() {

            }

            @Override
            public void onHostInitialized() {
                // Posts the H4 event, then drops every queued stage and the current stage without
                // notifying listeners or calling cleanup.
                host.postEvent(ConfigKeys.MmiEventId.H4);
                try {
                    if (stageLock.tryLock() || stageLock.tryLock(lockTimeoutMs, TimeUnit.MILLISECONDS)) {
                        stageQueue.clear();
                        currentStage = null;
                    }
                } catch (Exception ex) {
                    logger.e(ex);
                } finally {
                    if (stageLock.isHeldByCurrentThread()) {
                        stageLock.unlock();
                    }
                }
            }

            @Override
            public void onHostDisconnected() {
                logger.d("AirohaMmiMgr158x", "onHostDisconnected reopen flag: " + host.isEnabled());
                // Stops the response timer so no timeout fires for the lost link, and reopens only
                // while the host is enabled. The queue and current stage are not touched here;
                // onHostInitialized is where they are cleared.
                stopRspTimer();
                if (host.isEnabled()) {
                    host.reopen2();
                }
            }

            @Override
            public void onHostWaitingConnectable() {

            }

            @Override
            public void onHostError(int i) {

            }
        };
    }
}
