/*
 * Runs device commands one at a time as a queue of stages and routes the host's incoming packets
 * to them. Each queue method adds a stage and calls startPollStageQueue, which starts the head
 * stage only while no stage is current. hostPacketListener first screens packets for unsolicited
 * notifications (share mode, status updates, session lists). It then gives the active stage its
 * expected response and starts the next stage. startRspTimer arms RspTimeoutTask, which either
 * lets the stage retry or drops the queue and reports a stop or a timeout. currentStage and
 * stageQueue are shared by caller, host and timer threads under lock; the timer fields are guarded
 * by rspLock.
 */
package app.mmi4;

import com.lorvevel.liblogger.LorvevelLogger;

import app.fota.util.HexUtil;
import app.link.CommandHeader;

import lorvevel.host.AbstractHost;
import lorvevel.host.HostDataListener;
import lorvevel.host.HostStateListener;
import lorvevel.host.TxScheduler;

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

import stage.AltFlagStage;
import stage.ByteValueStage;
import stage.FlagStage;
import app.mmi5.AdvancedPassthroughStatusStage;
import app.mmi5.AutoPowerOffStatusStage;
import stage.GetDataStage;
import app.mmi5.InearEnableStatusStage;
import app.mmi5.SidetoneLevelStage;
import app.mmi5.ShareModeStage;
import stage.GetStatusStage;
import stage.GetTouchStage;
import app.mmi5.MmiStage;
import stage.SetAdvancedPassthroughStage;
import stage.SetAutoPowerOffStage;
import stage.SetIrStage;
import stage.ShortValueStage;

public class MmiManager implements HostEventHandler, ILorvevelStageMgr {
    final String TAG = "AirohaMmiMgr1568";
    /**
     * How long a second tryLock waits after an immediate attempt fails. If that also fails, the
     * caller skips its work without notice: a packet is dropped, or a poll or timeout is skipped.
     */
    private final int TRY_LOCK_TIMEOUT_MS = 5000;
    /**
     * The same two-step wait, applied to rspLock around starting and stopping the timer.
     */
    private final int RSP_LOCK_TIMEOUT_MS = 3000;
    /**
     * Manager-wide switch, OR-ed with each stage's isStopWhenFail. When either is set, a failed
     * stage that will not retry ends the whole queue and triggers notifyStopped instead of moving
     * on.
     */
    private boolean stopWhenFail = false;
    private Timer rspTimer;
    private TimerTask rspTimerTask;
    /**
     * Callers offer to this concurrent queue without holding lock; only polling and clearing
     * happen under it.
     */
    protected Queue<MmiStage> stageQueue;
    /**
     * The stage whose response is awaited. Null means idle, and that is what lets
     * startPollStageQueue start the next stage.
     */
    private MmiStage currentStage;
    /**
     * Session header with first byte 5 from the latest 0x0D00 session list, or null when that list
     * had none.
     */
    private CommandHeader partner;
    /**
     * Public and mutable. Every timeout and stop-on-fail path resets rspTimeoutMs to this value,
     * undoing any value passed to setRspTimeoutMs.
     */
    public static int DEFAULT_RESP_TIMEOUT_MS = 2000;
    private int rspTimeoutMs = DEFAULT_RESP_TIMEOUT_MS;

    /**
     * Guards currentStage and queue transitions among the caller, host-packet and timer threads.
     */
    ReentrantLock lock = new ReentrantLock();
    /**
     * Kept separate from lock, so arming or cancelling the timer does not require lock.
     */
    ReentrantLock rspLock = new ReentrantLock();
    String name;
    AbstractHost host;
    LorvevelLogger logger = LorvevelLogger.getInstance();
    MmiListenerMgr listenerMgr;
    private Transport sessionController;


    /**
     * Runs once per armed timer on that Timer's own thread, so it must take lock before touching
     * currentStage.
     */
    class RspTimeoutTask extends TimerTask {
        RspTimeoutTask() {
        }

        @Override
        public void run() {
            logger.d(TAG, "RspTimeoutTask()");
            setRspTimeoutMs(DEFAULT_RESP_TIMEOUT_MS);
            // This local flag shadows the field; the check below reads the field through
            // MmiManager.this.
            boolean stopWhenFail = false;
            try {
                // The lock is released in finally only when this thread holds it.
                if (lock.tryLock() || lock.tryLock(TRY_LOCK_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                    // The timer has already fired, so only the reference is dropped here.
                    rspTimer = null;
                    // A timeout with no current stage only cancels the host schedule and sends no
                    // notification.
                    if (currentStage == null) {
                        host.cancelSchedule("LorvevelMMI1568");
                        return;
                    }
                    String stageName = currentStage.getSimpleName();
                    logger.d(TAG, (stageName) + ": RspTimeoutTask");
                    // If the stage agrees to retry, it stays current and no listener hears of the
                    // timeout. Otherwise the queue is emptied, and the stage's stop flag is read
                    // before currentStage is cleared.
                    if (!currentStage.doRetry()) {
                        clearStageQueue();
                        stopWhenFail = currentStage.isStopWhenFail();
                        currentStage = null;
                        host.cancelSchedule("LorvevelMMI1568");
                    } else return;
                    // Example: a stage whose isStopWhenFail is true times out without retrying, so
                    // listeners get notifyStopped with its simple name. With both flags false they
                    // get notifyResponseTimeout instead.
                    if (stopWhenFail || MmiManager.this.stopWhenFail) {
                        logger.d(TAG, "doRetry() return false, stop");
                        logger.d(TAG, "gLorvevelMmiListenerMgr.onStopped()");
                        listenerMgr.notifyStopped(stageName);
                    } else {
                        logger.d(TAG, "gLorvevelMmiListenerMgr.onResponseTimeout()");
                        listenerMgr.notifyResponseTimeout();
                    }
                }
            } catch(Exception e) {
                logger.e(e);
            } finally {
                if (lock.isHeldByCurrentThread()) lock.unlock();
            }
        }
    }

    private HostDataListener hostPacketListener = new HostDataListener() {
        @Override
        public void onHostScheduleTimeout(TxScheduler.TxData txData) {
        }

        // Returns true when the packet was taken here, including when the lock is unavailable or
        // an exception is caught. Returns false when the packet is neither a recognised
        // notification nor the active stage's awaited response.
        @Override
        public boolean onHostPacketReceived(byte[] packet) {
            try {
                // If lock stays busy past the wait, the packet is dropped but still reported as
                // handled.
                if (!lock.tryLock() && !lock.tryLock(TRY_LOCK_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                    return true;
                }
                // Bytes 1, 4 and 5 are read before any length check, so a packet shorter than six
                // bytes throws and ends in the catch below.
                int raceId = HexUtil.bytesToUnsignedShort(packet[5], packet[4]);
                byte packetType = packet[1];
                // Notifications are screened before stage matching. Share-mode and status
                // notifications stop here, but a session list continues, so a stage can still
                // treat it as its response.
                if (handleShareModeNotify(raceId, packet, packetType)) {
                    return true;
                }
                if (handleNotify(raceId, packet, packetType)) return true;
                handleOpenPartner(raceId, packet, packetType);

                if (currentStage == null) {
                    return false;
                }
                // A current stage that reports it is not waiting gets no packets, and the packet
                // is returned as unhandled.
                if (!currentStage.isWaitingResp()) {
                    logger.d(TAG, "mIsWaitingResp == false");
                    return false;
                }

                // if get correct operation response
                logger.d(TAG, "packet: " + HexUtil.toHexString(packet));
                if (currentStage.isExpectedResp(raceId, packetType, packet)) {
                    // Cancelled before handling, so the timeout cannot fire later against a stage
                    // that already has its answer.
                    stopRspTimer();
                    currentStage.handleResp(raceId, packet, packetType);
                    // On success, listeners are notified and control falls through to the next
                    // stage. A failure that neither retries nor stops also falls through, with no
                    // notification.
                    if (currentStage.isRespStatusSuccess()) {
                        listenerMgr.notifyOnRespSuccess(currentStage.getSimpleName());
                    } else {
                        // On retry the stage stays current and the queue does not advance.
                        if (currentStage.doRetry()) {
                            return true;
                        } else if (stopWhenFail || currentStage.isStopWhenFail()) {
                            logger.d(TAG, "stop when fail");
                            setRspTimeoutMs(DEFAULT_RESP_TIMEOUT_MS);
                            String stageName = currentStage.getSimpleName();
                            clearStageQueue();
                            currentStage.stop();
                            currentStage = null;
                            host.cancelSchedule("LorvevelMMI1568");
                            logger.d(TAG, "gLorvevelMmiListenerMgr.onStopped()");
                            listenerMgr.notifyStopped(stageName);
                            return true;
                        }
                    }

                    // Advance: start the next queued stage, or, when the queue is empty, cancel
                    // the host schedule and go idle.
                    currentStage = (MmiStage)stageQueue.poll();
                    if (currentStage != null) {
                        logger.d(TAG, "mCurrentStage = " + currentStage.getSimpleName());
                        currentStage.start();
                    } else {
                        logger.d(TAG, "mCurrentStage == null");
                        host.cancelSchedule("LorvevelMMI1568");
                    }
                    return true;
                } else {
                    logger.d(TAG, "not the expected race ID or Type");
                    return false;
                }
            } catch (Exception e) {
                logger.e(e);
                return true;
            } finally {
                if (lock.isHeldByCurrentThread()) lock.unlock();
            }
        }
    };

    /**
     * Recognises status notifications: byte 1 equal to 92, id 0x2C82 and at least 9 bytes.
     */
    private boolean handleNotify(int raceId, byte[] packet, int packetType) {
        if (packet.length < 9) return false;
        if (packet[1] != 92) return false;

        if (raceId != 0x2C82) return false;

        logger.d(TAG, "Get app common notify for status update from device.");
        logger.d(TAG, "notify packet = " + HexUtil.toHexString(packet));
        // The module id is little-endian in bytes 6–7: bytes 0x06, 0x00 give 6, which is routed to
        // notifyPartnerStatus.
        int moduleId = (packet[7] << 8) + (packet[6] & 0xFF);
        if (moduleId == 6) {
            // Partner status comes from bytes 9 and 10. A 9- or 10-byte packet with module 6
            // passes the check above, then throws here into the caller's catch.
            listenerMgr.notifyPartnerStatus(HexUtil.bytesToShort(packet[10], packet[9]));
        } else {
            logger.d(TAG, "notifyUpdateDeviceStatus: module id = " + moduleId + ", status code = " + packet[8]);
            // Other modules are shifted by 200 before reporting: module 3 with status byte 1
            // becomes notifyModuleStatus(203, 1).
            listenerMgr.notifyModuleStatus(moduleId + 200, packet[8]);
        }
        return true;
    }

    /**
     * Reads a connected-session list from a packet of type 0x5B or 0x5D with id 0x0D00 and records
     * the partner session. It returns true for every such packet.
     */
    private boolean handleOpenPartner(int raceId, byte[] packet, int packetType) {
        if ((packetType != 0x5b && packetType != 0x5d) || raceId != 0x0d00) return false;

        List<CommandHeader> connectedSessionList = new ArrayList<>();
        // Reads two bytes per session, starting at index 6. Stopping before length - 1 keeps i + 1
        // in range and drops an odd trailing byte. Example: a 10-byte packet yields sessions (6,7)
        // and (8,9).
        for (int i = 6; i < packet.length - 1; i+=2) {
            CommandHeader s = new CommandHeader();
            s.first = packet[i];
            s.second = packet[i+1];
            connectedSessionList.add(s);
        }

        CommandHeader partner = null;
        for (CommandHeader s : connectedSessionList) {
            // The first session whose first byte is 5 wins; any later matches are ignored.
            if (s.first == 5) {
                partner = s;
                break;
            }
        }
        logger.d(TAG, partner == null ? "partner not existing" : "partner found");
        // Runs even when no session matched, so a list without a partner clears the stored one.
        setPartner(partner);
        return true;
    }

    /**
     * Recognises share-mode notifications: type 90, id 0x0901, at least 9 bytes, and the value 12
     * in bytes 6–7.
     */
    private boolean handleShareModeNotify(int raceId, byte[] packet, int packetType) {
        if (packetType != 90) return false;
        if (raceId != 0x0901) return false;

        if (packet.length < 9) return false;
        int number = HexUtil.bytesToShort(packet[7], packet[6]);
        if (number != 12) return false;

        logger.d(TAG, "isDeviceShareModeNotify");
        // Only a zero at byte 8 carries a state, which is read from byte 9. A 9-byte packet passes
        // the length check but throws here.
        if (packet[8] == 0) {
            byte status = packet[9];
            listenerMgr.notifyShareModeState(status);
        }
        // Returns true even when byte 8 is nonzero, so such a packet is consumed without any
        // notification.
        return true;
    }

    private HostStateListener hostStateListener = new HostStateListener() {
        @Override
        public void onHostError(int i) {
        }

        @Override
        public void onHostConnected() {
        }

        @Override
        public void onHostWaitingConnectable() {
        }

        // Cancels any pending response timeout, and reopens the host only while it is still
        // enabled.
        @Override
        public void onHostDisconnected() {
            logger.d(TAG, "onHostDisconnected reopen flag: " + host.isEnabled());
            stopRspTimer();
            if (host.isEnabled()) {
                host.reopen2();
            }
        }

        // On initialisation the parser is set and pending work is discarded without notifying
        // listeners, so stages queued earlier are lost.
        @Override
        public void onHostInitialized() {
            host.setParser(ConfigKeys.MmiEventId.H4);
            try {
                if (lock.tryLock() || lock.tryLock(TRY_LOCK_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                    stageQueue.clear();
                    currentStage = null;
                }
            } catch (Exception e) {
                logger.e(e);
            } finally {
                if (lock.isHeldByCurrentThread()) lock.unlock();
            }
        }
    };

    /**
     * Both host listeners are registered under one fixed tag. listenerMgr is the process-wide
     * instance, so every manager reports to the same listeners.
     */
    public MmiManager(String name, AbstractHost lorvevelHostH4, Transport sessionController) {
        stageQueue = new ConcurrentLinkedQueue<>();
        listenerMgr = MmiListenerMgr.getInstance();
        this.name = name;
        host = lorvevelHostH4;
        lorvevelHostH4.registerCommandListener("AirohaMmiMgr1568", hostStateListener);
        lorvevelHostH4.registerHostListener("AirohaMmiMgr1568", hostPacketListener);
        this.sessionController = sessionController;
    }

    /**
     * Takes effect at the next startRspTimer call; a timer already running keeps its delay.
     */
    public void setRspTimeoutMs(int rspTimeoutMs) {
        this.rspTimeoutMs = rspTimeoutMs;
    }

    /**
     * Each queue method follows the same pattern: enqueue, then try to start. If a stage is
     * already current, the new one waits until the packet handler advances the queue.
     */
    public void queueByteStage(byte value) {
        stageQueue.offer(new ByteValueStage(this, value));
        startPollStageQueue();
    }

    public void queueShortStage(short value) {
        stageQueue.offer(new ShortValueStage(this, value));
        startPollStageQueue();
    }

    public void queueFlagStage(boolean isEnable) {
        stageQueue.offer(new FlagStage(this, isEnable));
        startPollStageQueue();
    }

    public void queueFlagStageAlt(boolean isEnable) {
        stageQueue.offer(new AltFlagStage(this, isEnable));
        startPollStageQueue();
    }

    /**
     * Takes both the monitor and lock: the monitor serialises pollers, and lock excludes the
     * packet handler and the timeout task.
     */
    public synchronized void startPollStageQueue() {
        logger.d(TAG, "startPollStageQueue");
        try {
            if (lock.tryLock() || lock.tryLock(TRY_LOCK_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                if (currentStage == null) {
                    // With an empty queue, poll returns null and start() throws. The exception is
                    // logged and currentStage stays null.
                    currentStage = (MmiStage)stageQueue.poll();
                    currentStage.start();
                } else {
                    logger.d(TAG, "mCurrentStage is " + currentStage.getSimpleName());
                }
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (lock.isHeldByCurrentThread()) lock.unlock();
        }
    }

    public void startRspTimer() {
        logger.d(TAG, "startRspTimer()");
        try {
            if (rspLock.tryLock() || rspLock.tryLock(RSP_LOCK_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                // Any earlier timer is cancelled first, so at most one timeout is pending. rspLock
                // is reentrant, so this nested call does not block.
                stopRspTimer();
                // A fresh Timer, with its own thread, is created for every start, because a
                // cancelled Timer cannot schedule again.
                rspTimer = new Timer();
                rspTimerTask = new RspTimeoutTask();
                rspTimer.schedule(rspTimerTask, rspTimeoutMs);
                logger.d(TAG, "Rsp Timer started with timeout(ms): " + rspTimeoutMs);
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            rspLock.unlock();
        }
    }

    /**
     * Does nothing when no timer is armed, and does not interrupt a timeout task that is already
     * running.
     */
    public void stopRspTimer() {
        logger.d(TAG, "stopRspTimer()");
        try {
            if (rspLock.tryLock() || rspLock.tryLock(RSP_LOCK_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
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
            rspLock.unlock();
        }
    }

    public void addListener(String tag, MmiListener listener) {
        listenerMgr.addListener(tag, listener);
    }

    public void queueGetAdvancedPassthrough() {
        stageQueue.offer(new AdvancedPassthroughStatusStage(this));
        startPollStageQueue();
    }

    public void queueGetTouch() {
        stageQueue.offer(new GetTouchStage(this));
        startPollStageQueue();
    }

    public void queueReadAncNv() {
        stageQueue.offer(new GetDataStage(this));
        startPollStageQueue();
    }

    public void queueGetAutoPowerOff() {
        stageQueue.offer(new AutoPowerOffStatusStage(this));
        startPollStageQueue();
    }

    public AbstractHost getHost() {
        return this.host;
    }

    public void queueGetAutoPlayPause() {
        stageQueue.offer(new InearEnableStatusStage(this));
        startPollStageQueue();
    }

    public void queueGetSidetoneLevel() {
        stageQueue.offer(new SidetoneLevelStage(this));
        startPollStageQueue();
    }

    public void queueGetShareMode() {
        stageQueue.offer(new ShareModeStage(this));
        startPollStageQueue();
    }

    public void queueGetSidetoneState() {
        stageQueue.offer(new GetStatusStage(this));
        startPollStageQueue();
    }

    /**
     * Leaves currentStage untouched; callers that abandon the run clear it themselves.
     */
    public void clearStageQueue() {
        if (stageQueue != null) {
            stageQueue.clear();
        }
    }

    public void queueSetAdvancedPassthrough(boolean bool) {
        stageQueue.offer(new SetAdvancedPassthroughStage(this, bool));
        startPollStageQueue();
    }

    public void queueSetAutoPlayPause(boolean bool) {
        stageQueue.offer(new SetIrStage(this, bool));
        startPollStageQueue();
    }

    public void queueSetAutoPowerOff(boolean isEnable, int value) {
        stageQueue.offer(new SetAutoPowerOffStage(this, isEnable, value));
        startPollStageQueue();
    }

    public void setPartner(CommandHeader p) {
        this.partner = p;
    }

    /**
     * Applies to every stage, on top of each stage's own flag.
     */
    public void setStopWhenFail(boolean stopWhenFail) {
        this.stopWhenFail = stopWhenFail;
    }
}
