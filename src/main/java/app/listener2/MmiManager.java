/*
 * Runs device commands one at a time. Each public request method queues one or more CommandTask
 * stages and then polls, which makes the queue head the current stage and starts it. Replies
 * arrive in the host packet listener. It first consumes unsolicited share-mode and status
 * notifications, then matches the packet to the current stage and hands it over; after success or
 * a failure that is not retried, it moves on to the next queued stage. A response timer, started
 * through startRspTimer, handles stages that get no reply. The queue, current stage and timeout
 * task are shared by the timer thread and the host callbacks, and are guarded by the stageQueue
 * lock.
 */
package app.listener2;

import com.lorvevel.libcommon.stage.ILorvevelStageMgr;
import com.lorvevel.liblogger.LorvevelLogger;

import lorvevel.host.AbstractHost;
import lorvevel.host.HostDataListener;
import lorvevel.host.HostStateListener;
import lorvevel.host.TxScheduler;

import parser.ConfigKeys;
import app.fota.util.HexUtil;
import mmi.HostEventHandler;
import app.link.CommandHeader;
import app.role.DeviceRole2;
import transport.Transport;

import app.mmi3.AncOffCommand;
import app.mmi3.AncOnCommand;
import app.mmi3.AncPassThruGainCommand;
import app.mmi3.AudioChannelCommand;
import app.mmi3.CommandTask;
import app.mmi3.CommonStageCommand;
import app.mmi3.DeviceInfoCommand;
import app.mmi3.DeviceLinkCommand;
import app.mmi3.DeviceNameCommand;
import app.mmi3.DeviceNameRelayCommand;
import app.mmi3.FindMeCommand;
import app.mmi3.GameModeCommand;
import app.mmi3.GetAncStatusCommand;
import app.mmi3.GetAvaDst;
import app.mmi3.GetBattery;
import app.mmi3.GetBatteryRelay;
import app.mmi3.GetDefaultDeviceName;
import app.mmi3.GetDefaultDeviceNameRelay;
import app.mmi3.GetFwInfo;
import app.mmi3.GetFwInfoRelay;
import app.mmi3.GetFwVersion;
import app.mmi3.GetFwVersionRelay;
import app.mmi3.GetGameMode;
import app.mmi3.GetUserDeviceName;
import app.mmi3.GetUserDeviceNameRelay;
import app.mmi3.MmiStageGetKeyActionFromRam;
import app.mmi3.MmiStageGetLinkHistory;
import app.mmi3.MmiStageGetPairingModeState;
import app.mmi3.MmiStageGetPassThruGain;
import app.mmi3.MmiStageGetShareMode;
import app.mmi3.MmiStageGetVaIndex;
import app.mmi3.MmiStageIrGetOnOff;
import app.mmi3.MmiStageIrSetOnOff;
import app.mmi3.MmiStageRelayGetKeyActionFromRam;
import app.mmi3.MmiStageRelayGetVaIndex;
import app.mmi3.MmiStageRelayReclaimNvkey;
import app.mmi3.MmiStageRelayWriteFullNvkey;
import app.mmi3.MmiStageReclaimNvkey;
import app.mmi3.MmiStageSetFlag;
import app.mmi3.MmiStageSetKeyActionToRam;
import app.mmi3.MmiStageSetKeyActionToRamRelay;
import app.mmi3.MmiStageSetPairingModeState;
import app.mmi3.MmiStageSetShareMode;
import app.mmi3.MmiStageSetVaIndex;
import app.mmi3.MmiStageSetVaIndexRelay;
import app.mmi3.MmiStageWriteFullNvkey;
import app.mmi3.NvReloadCommand;
import app.mmi3.NvReloadRelayCommand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MmiManager implements HostEventHandler, ILorvevelStageMgr {
    /**
     * Public and not final: a timeout or a stop-on-fail resets timeoutMs to whatever this holds at
     * that moment.
     */
    public static int DEFAULT_TIMEOUT_MS = 2000;//ms
    //--------Configurations--------
    private int timeoutMs = DEFAULT_TIMEOUT_MS;
    /**
     * Manager-wide stop-on-fail. A failed stage also abandons the queue when its own
     * isStopWhenFail is true; either flag is enough.
     */
    private boolean stopWhenFail = false;
    /**
     * Set from a 0x0D00 partner-info packet or by setPartner; null means no pair starting with
     * 0x05 was found.
     */
    private CommandHeader currentPartner;
    private boolean agentRight;
    /**
     * Holds only the tag from the latest setCallback; release removes the listener registered
     * under it.
     */
    private String callbackTag;
    /**
     * Every use checks this for null. It is told when the queue stops on failure, and through
     * onStarted when a timed-out stage is dropped.
     */
    StageCallback listener = null;

    protected MmiListenerManager api = MmiListenerManager.getInstance();

    /**
     * Pending stages in order. ConcurrentLinkedQueue lets request methods offer without a lock.
     * Polling, clearing and changes to currentStage happen under synchronized (stageQueue), so
     * this object is also the lock for currentStage.
     */
    protected Queue<CommandTask> stageQueue = new ConcurrentLinkedQueue<CommandTask>();

    /**
     * Guards timer and timeoutTask while they are replaced or cancelled. The timeout task instead
     * checks timeoutTask under the stageQueue lock.
     */
    Object timerLock = new Object();
    private Timer timer;
    private TimerTask timeoutTask;
    /**
     * The single stage that has been started and not yet finished; null lets the next poll start
     * one.
     */
    private CommandTask currentStage;
    public LorvevelLogger logger = LorvevelLogger.getInstance();
    /**
     * Cancels any pending timer first, so at most one timeout is outstanding. A new Timer is built
     * each time because a cancelled java.util.Timer cannot schedule again. The task then runs on
     * that timer's own thread after timeoutMs.
     */
    public void startRspTimer() {
        logger.d("LorvevelMmiMgr", "startRspTimer()");
        synchronized (timerLock) {
            cancelRspTimer();
            timer = new Timer();
            timeoutTask = new RspTimeoutTask();
            timer.schedule(timeoutTask, timeoutMs);
            logger.d("LorvevelMmiMgr", "Rsp Timer started with timeout(ms): " + timeoutMs);
        }
    }

    /**
     * Runs on the timer thread when no matching response cancelled the timer in time.
     */
    class RspTimeoutTask extends TimerTask {
        @Override
        public void run() {
            logger.d("LorvevelMmiMgr", "RspTimeoutTask()");
            // The reset comes before the staleness check, so even a superseded task restores the
            // default timeout.
            setTimeoutMs(DEFAULT_TIMEOUT_MS);

            synchronized (stageQueue) {
                // A response handled while this task waited for the lock has cancelled it.
                if (timeoutTask != this) {
                    return;
                }
                api.notifyResponseTimeout();
                // Uses the same schedule tag as the response path and release.
                connectionManager.cancelSchedule("LorvevelMMI");
                timer = null;
                if (currentStage != null) {
                    String simpleName =  currentStage.getSimpleName();
                    logger.d("LorvevelMmiMgr",simpleName + ": RspTimeoutTask");
                    //在此重送
                    if (currentStage.doRetry()) {
                        logger.d("LorvevelMmiMgr", "doRetry() return true");
                    } else {
                        if (currentStage.isStopWhenFail() || stopWhenFail){
                            logger.d("LorvevelMmiMgr", "doRetry() return false, stop");
                            // The queue is emptied before listeners are told. A listener that
                            // queues new work on this thread therefore starts from an empty queue,
                            // since the stageQueue lock is reentrant.
                            clearStageQueue();
                            currentStage = null;
                            api.notifyStopped(simpleName);
                            if (listener != null) {
                                listener.onStopped(simpleName);
                            }
                        } else {
                            currentStage = null;
                            if (listener != null) {
                                logger.d("LorvevelMmiMgr", "mLorvevelCustomizedApiListener.onRspTimeout");
                                // A timed-out stage that neither retries nor stops is dropped. The
                                // next queued stage does not start here; it waits for the next
                                // startPoll call.
                                // The failed stage is reported through onStarted, not through a
                                // timeout callback.
                                listener.onStarted(simpleName);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Does nothing when no timer is pending. Nulling timeoutTask is what lets a timeout task
     * already waiting for the stageQueue lock see that it has been superseded.
     */
    public void cancelRspTimer() {
        synchronized (timerLock) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            if (timeoutTask != null) {
                timeoutTask.cancel();
                timeoutTask = null;
            }
        }
    }

    public String name;

    /**
     * Host link used for parser setup, init4, reopen2 and cancelling scheduled transmissions;
     * getHost and getConnectionManager both return it.
     */
    public AbstractHost connectionManager;

    public Transport configStore;



    /**
     * Java runs the two listener field initializers before this constructor body, so both
     * listeners are non-null when registered. They register under the same tag that release
     * unregisters.
     */
    public MmiManager(String name, AbstractHost connMgr, Transport configStore) {
        this.name = name;
        this.connectionManager = connMgr;
        connMgr.registerCommandListener("LorvevelMmiMgr", hostConnectionListener);
        connMgr.registerHostListener("LorvevelMmiMgr", hostPacketListener);
        this.configStore = configStore;
    }

    /**
     * Treats any 0x5D packet with id 0x1401 and at least 9 bytes as consumed, even when byte 7 is
     * non-zero and nothing is reported. Only a zero byte 7 forwards byte 8 as the new share-mode
     * value.
     */
    private boolean handleDeviceShareNotify(int notifyMmiId, byte[] packet, int packetType) {
        if (packetType != 0x5D) return false;
        if (notifyMmiId != 0x1401) return false;
        // bytes 7 and 8 are read below
        if (packet.length < 9) return false;
        logger.d("LorvevelMmiMgr", "isDeviceShareModeNotify");
        if (packet[7] == 0x00) {
            byte newValue = packet[8];
            api.notifyShareModeState(newValue);
        }
        return true;
    }
    /**
     * Recognises two notifications, both with a module id in bytes 6 and 7. The first is a 10-byte
     * packet of type 0x5C or 0x5D with id 0x901 and zero byte 8; it is reported as progress with
     * status byte 9. The second is a type 0x5D packet of at least 9 bytes with id 0x2C86; it is
     * reported as data. Anything else returns false and is left to the stage logic.
     */
    private boolean handleStatusNotify(int notifyMmiId, byte[] packet, int packetType) {
        Thread thread;
        if (packet.length == 10 && (packet[1] == 0x5c || packet[1] == 0x5D) && notifyMmiId == 0x901) {
            if (packet[8] == 0x00) {
                logger.d("LorvevelMmiMgr","Get notify for status update from device.");
                logger.d("LorvevelMmiMgr","notify packet = " + HexUtil.toHexString(packet));
                // Module id is built from bytes 6 (low) and 7 (high), e.g. 0x01 and 0x02 give
                // 0x0201. Both are signed Java bytes, so the low byte is masked to its unsigned
                // value before it is added.
                int myId = packet[7] << 8;
                final int moduleId = myId + (packet[6] & 0xFF);
                thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        logger.d("LorvevelMmiMgr","notifyUpdateDeviceStatus: module id = " + moduleId + ", status code = " + packet[9]);
                        api.notifyProgress(moduleId, packet[9]);
                    }
                });
            } else {
                return false;
            }
        } else if (packet.length >= 9 && packet[1] == 0x5D) {
            if (notifyMmiId == 0x2C86) {
                logger.d("LorvevelMmiMgr","Get notify for status update from device.");
                logger.d("LorvevelMmiMgr","notify packet = " + HexUtil.toHexString(packet));
                int myId = packet[7] << 8;
                final int moduleId = myId + (packet[6] & 0xFF);
                thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Copies from byte 8 to the end; the length check guarantees at least one
                        // byte, so a 9-byte packet yields one data byte.
                        byte[] data = Arrays.copyOfRange(packet, 8, packet.length);
                        logger.d("LorvevelMmiMgr","notifyUpdateDeviceData: module id = " + moduleId);
                        logger.d("LorvevelMmiMgr","notifyUpdateDeviceData: data = " + HexUtil.toHexString(data));
                        api.notifyDataChanged(moduleId, data);
                    }
                });
            } else {
                return false;
            }
        } else {
            return false;
        }
        // run(), unlike start(), executes the Runnable on the calling thread. Listeners are
        // therefore notified before this method returns, while the packet listener still holds the
        // stageQueue lock.
        thread.run();
        return true;
    }

    /**
     * Reads bytes from index 6 onward as (first, second) pairs. The bound i < length - 1 drops a
     * trailing odd byte, so an 11-byte packet gives pairs at 6–7 and 8–9 and ignores byte 10. The
     * first pair whose first byte is 0x05 becomes the partner. If there is none, the partner is
     * set to null, which notifies listeners with enabled false.
     */
    private void handlePartnerInfo(int mmiId, byte[] packet, int packetType) {
        if (mmiId != 0x0D00) return;
        List<CommandHeader> dataList = new ArrayList<>();
        for (int i = 6; i < packet.length - 1; i = i + 2) {
            CommandHeader data = new CommandHeader();
            data.first = packet[i];
            data.second = packet[i + 1];
            dataList.add(data);
        }
        CommandHeader partner = null;
        for (CommandHeader header : dataList) {
            if (header.first == 0x05) {
                partner = header;
                break;
            }
        }
        if (partner == null) {
            logger.d("LorvevelMmiMgr", "partner not existing");
        }
        setPartner(partner);
    }

    /**
     * Returns true for consumed notifications and for packets taken by the current stage, and
     * false for everything else.
     */
    private HostDataListener hostPacketListener = new HostDataListener() {
        @Override
        public boolean onHostPacketReceived(byte[] packet) {
            // Holding the stageQueue lock keeps the timeout task from acting on currentStage while
            // a packet is processed.
            synchronized (stageQueue) {
                // bytes 1, 4 and 5 are read below
                if (packet == null || packet.length < 6) {
                    logger.d("LorvevelMmiMgr", "packet too short");
                    return false;
                }
                // The id comes from bytes 4 and 5 and the type from byte 1. Both notification
                // checks run before any stage logic, so notifications are consumed even while a
                // stage waits for its reply.
                int notifyMmiId = HexUtil.bytesToUnsignedShort(packet[5], packet[4]);
                byte packetType = packet[1];

                if (handleDeviceShareNotify(notifyMmiId, packet, packetType)) {
                    return true;
                } else if (handleStatusNotify(notifyMmiId, packet, packetType)) {
                    return true;
                } else if (currentStage == null) {
                    handlePartnerInfo(notifyMmiId, packet, packetType);
                    return false;
                }

                // A started stage that is not waiting for a reply lets packets pass unconsumed.
                if (!currentStage.isWaitingResp()) {
                    logger.d("LorvevelMmiMgr", "mIsWaitingResp == false");
                    return false;
                }

                if (currentStage != null) {
                    if (!currentStage.isExpectedResp(notifyMmiId, packetType, packet)) {
                        logger.d("LorvevelMmiMgr","not the expected race ID or Type");
                        return false;
                    }

                    // Cancelling here nulls timeoutTask. A timeout that fires during handleResp
                    // then blocks on the lock and returns without acting.
                    cancelRspTimer();
                    currentStage.handleResp(notifyMmiId, packet, packetType);

                    // Success, and a failure that neither retries nor stops, both fall through to
                    // start the next stage. A plain failure therefore does not halt the queue.
                    if (currentStage.isRespStatusSuccess()) {
                        api.notifyRespSuccess(currentStage.getSimpleName());
                    } else {
                        // A retrying stage stays current; returning here keeps it from being
                        // replaced.
                        if (currentStage.doRetry()) {
                            return true;
                        } else {
                            if (stopWhenFail || currentStage.isStopWhenFail()) {
                                logger.d("LorvevelMmiMgr", "stop when fail");
                                // Resets the timeout so a custom value does not carry over once
                                // the queue is abandoned.
                                setTimeoutMs(DEFAULT_TIMEOUT_MS);
                                String simpleName = currentStage.getSimpleName();
                                currentStage = null;
                                clearStageQueue();
                                api.notifyStopped(simpleName);
                                if (listener != null) {
                                    listener.onStopped(simpleName);
                                }
                                connectionManager.cancelSchedule("LorvevelMMI");
                                return true;
                            }
                        }
                    }
                    // The next stage starts right away, inside this callback. When the queue is
                    // empty, the host's scheduled transmissions under this tag are cancelled.
                    currentStage = stageQueue.poll();
                    if (currentStage != null) {
                        logger.d("LorvevelMmiMgr", "mCurrentStage = " + currentStage.getSimpleName());
                        currentStage.startStage();
                    } else {
                        logger.d("LorvevelMmiMgr", "mCurrentStage == null");
                        connectionManager.cancelSchedule("LorvevelMMI");
                    }
                }
                return true;
            }
        }

        @Override
        public void onHostScheduleTimeout(TxScheduler.TxData txData) {

        }
    };

    private HostStateListener hostConnectionListener = new HostStateListener() {
        @Override
        public void onHostConnected() {
            logger.d("LorvevelMmiMgr","onHostConnected");
            // Sets the H4 parser and then calls init4; onHostInitialized sets the same parser
            // again.
            connectionManager.setParser(ConfigKeys.MmiEventId.H4);
            connectionManager.init4();
        }

        @Override
        public void onHostInitialized() {
            try {
                connectionManager.setParser(ConfigKeys.MmiEventId.H4);
                // Stages queued before initialisation are discarded and none is left current, so
                // the next request starts a fresh stage.
                stageQueue.clear();
                currentStage = null;
            } catch (Exception e) {
                logger.e(e);
            }
        }

        @Override
        public void onHostWaitingConnectable() {

        }

        @Override
        public void onHostDisconnected() {
            logger.d("LorvevelMmiMgr","onHostDisconnected reopen flag: " + connectionManager.isEnabled());
            try {
                // The timer is cancelled first so a pending timeout cannot act on a stage about to
                // be discarded.
                cancelRspTimer();
                synchronized (stageQueue) {
                    stageQueue.clear();
                    currentStage = null;
                }
            } catch (Exception e) {
                logger.e(e);
            }

            // Reopens only while the host reports itself enabled.
            if (connectionManager.isEnabled()) {
                connectionManager.reopen2();
            }
        }

        @Override
        public void onHostError(int error) {

        }
    };



    /**
     * Each request method queues its stages and then polls. If another stage is running, the new
     * ones wait and start as earlier stages finish.
     */
    public void getLinkHistory() {
        stageQueue.offer(new MmiStageGetLinkHistory(this));
        startPollStageQueue();
    }



    public void getPairingModeState() {
        stageQueue.offer(new MmiStageGetPairingModeState(this));
        startPollStageQueue();
    }



    /**
     * The Silently poll differs from startPollStageQueue only in leaving out the log lines.
     */
    public void getPassThruGain() {
        stageQueue.offer(new MmiStageGetPassThruGain(this));
        startPollStageQueueSilently();
    }

    public void getShareModeState() {
        stageQueue.offer(new MmiStageGetShareMode(this));
        startPollStageQueue();
    }



    /**
     * The local stage is queued before the relay stage. With both flags false nothing is queued,
     * but the poll may still start a stage queued earlier.
     */
    public void getVaIndex(boolean isLocalLt, boolean isRemoteLt) {
        if (isLocalLt) stageQueue.offer(new MmiStageGetVaIndex(this));
        if (isRemoteLt) stageQueue.offer(new MmiStageRelayGetVaIndex(this));
        startPollStageQueue();
    }

    /**
     * Drops only pending stages; the current stage and the response timer are left as they are.
     */
    public void clearStageQueue() {
        synchronized (stageQueue) {
            if (stageQueue != null) stageQueue.clear();
        }
    }



    // Only queues the stages; polling is started by the caller.
    public void writeAncNv(byte[] lengths, boolean isWriteRemote) {
        // For each side, reclaim comes before the full write. The remote side is preceded by
        // GetAvaDst and gets the same lengths array and constants.
        stageQueue.offer(new MmiStageReclaimNvkey(this, (short) lengths.length));
        stageQueue.offer(new MmiStageWriteFullNvkey(this, 57824, lengths, 3));
        if (isWriteRemote){
            stageQueue.offer(new GetAvaDst(this));
            stageQueue.offer(new MmiStageRelayReclaimNvkey(this, (short) lengths.length));
            stageQueue.offer(new MmiStageRelayWriteFullNvkey(this, 57824, lengths, 3));
        }
    }


    public void sendCustomCommand(byte[] configData, byte channel) {
        stageQueue.offer(new CommonStageCommand(this, configData, channel));
        startPollStageQueue();
    }

    /**
     * Stores the agent side and notifies listeners at once, on the caller's thread.
     */
    public void setApiFlag(boolean actual) {
        agentRight = actual;
        api.notifyFlagUpdated(actual);
    }

    public void setPassthruGain(short value) {
        stageQueue.offer(new AncPassThruGainCommand(this, value));
        startPollStageQueueSilently();
    }
    public void getPartnerExisting() {
        stageQueue.offer(new GetAvaDst(this));
        startPollStageQueueSilently();
    }

    public void setAutoPause(boolean isDeviceIrEnabled) {
        stageQueue.offer(new MmiStageIrSetOnOff(this, isDeviceIrEnabled));
        startPollStageQueue();
    }

    /**
     * Notifies on every call, even when the value is unchanged: true for any non-null partner and
     * false for null.
     */
    public void setPartner(CommandHeader partner) {
        currentPartner = partner;
        if (currentPartner != null){
            api.notifyEnabledChanged(true);
        }else {
            api.notifyEnabledChanged(false);
        }
    }

    /**
     * If queuing or starting throws, the only report is notifyStopped with a fixed stage name,
     * sent on a new thread.
     */
    public void setClassicDeviceName(String name, boolean isWriteRemote) {
        try{
            stageQueue.offer(new DeviceNameCommand(this, name));
            if (isWriteRemote) stageQueue.offer(new DeviceNameRelayCommand(this, name));
            startPollStageQueue();
        } catch (Exception e) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    api.notifyStopped("MmiStageSetClassicDeviceName");
                }
            }).start();
        }

    }

    public void setDeviceLink(int mmiId, byte[] payload) {
        stageQueue.offer(new DeviceLinkCommand(this, mmiId, payload));
        startPollStageQueue();
    }

    public void setGameMode(boolean isGameModeEnabled) {
        stageQueue.offer(new GameModeCommand(this, isGameModeEnabled));
        startPollStageQueueSilently();
    }

    public void prepareAncSave() {
        stageQueue.offer(new DeviceInfoCommand(this));
        startPollStageQueue();
    }


    /**
     * With both flags true, the local write is queued before the relay write.
     */
    public void setGestureInfo(boolean isWriteLocal, boolean isWriteRemote) {
        if (isWriteLocal) stageQueue.offer(new MmiStageSetKeyActionToRam(this));
        if (isWriteRemote) stageQueue.offer(new MmiStageSetKeyActionToRamRelay(this));
        startPollStageQueue();
    }

    public void getAncStatus() {
        stageQueue.offer(new GetAncStatusCommand(this));
        startPollStageQueueSilently();
    }

    public void getAutoPauseStatus() {
        stageQueue.offer(new MmiStageIrGetOnOff(this));
        startPollStageQueue();
    }

    public void setStopOnFail(boolean b) {
        this.stopWhenFail = b;
    }

    public void setPairingMode(boolean newState) {
        stageQueue.offer(new MmiStageSetPairingModeState(this, newState));
        startPollStageQueue();
    }

    public void setTimeoutMs(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }


    public void setShareMode(boolean newState) {
        stageQueue.offer(new MmiStageSetShareMode(this, newState));
        startPollStageQueue();
    }


    public void setVaIndex(byte value, boolean isWriteRemote) {
        // Queue order is remote set, local set, remote reload, local reload. Both sets therefore
        // finish before either reload. Both reloads use the same value, (short) -3350.
        if (isWriteRemote) stageQueue.offer(new MmiStageSetVaIndexRelay(this, value));
        stageQueue.offer(new MmiStageSetVaIndex(this, value));
        //refresh
        if (isWriteRemote) stageQueue.offer(new NvReloadRelayCommand(this, (short) -3350));
        stageQueue.offer(new NvReloadCommand(this, (short) -3350));
        startPollStageQueue();
    }

    /**
     * A stage starts only when none is running. If the queue is empty, poll() returns null and
     * nothing is started.
     */
    public synchronized void startPollStageQueue(){
        logger.d("LorvevelMmiMgr","startPollStageQueue");
        // The check of currentStage and the poll both happen under the stageQueue lock, so a
        // response arriving at the same time cannot start a second stage.
        synchronized (stageQueue){
            if (currentStage == null) {
                currentStage = stageQueue.poll();
                if (currentStage != null) currentStage.startStage();
            } else {
                logger.d("LorvevelMmiMgr", "mCurrentStage != null");
            }
        }
    }

    /**
     * Same as startPollStageQueue, without logging.
     */
    public synchronized void startPollStageQueueSilently(){
        synchronized (stageQueue) {
            if (currentStage == null) {
                currentStage = stageQueue.poll();
                if (currentStage != null) currentStage.startStage();
            }
        }
    }


    public void ancOff() {
        stageQueue.offer(new AncOffCommand(this));
        startPollStageQueueSilently();
    }

    public void ancOn(byte clientType, byte isToRemote) {
        stageQueue.offer(new AncOnCommand(this, clientType, isToRemote));
        startPollStageQueueSilently();
    }

    /**
     * Only the latest tag is kept. Listeners added by earlier calls stay registered with api after
     * release.
     */
    public void setCallback(String tag, MmiListener mmiListener) {
        callbackTag = tag;
        api.addListener(tag, mmiListener);
    }


    public void getAgentSide() {
        stageQueue.offer(new AudioChannelCommand(this));
        startPollStageQueue();
    }


    /**
     * Unregisters under the same tag used in the constructor. The queue, the current stage and the
     * response timer are left as they are.
     */
    public void release() {
        logger.d("LorvevelMmiMgr","destroy()");
        if (connectionManager!= null) {
            connectionManager.cancelSchedule("LorvevelMMI");
            connectionManager.unregisterCommandListener("LorvevelMmiMgr");
            connectionManager.unregisterHostListener("LorvevelMmiMgr");
        }
        api.removeListener(callbackTag);
    }




    public void getSealingStatus(boolean newFlag) {
        stageQueue.offer(new MmiStageSetFlag(this, newFlag));
        startPollStageQueue();
    }

    public void findMyBuds(byte timerAction, byte displayAction, byte display) {
        stageQueue.offer(new FindMeCommand(this, timerAction, displayAction, display));
        startPollStageQueue();
    }

    public CommandHeader getPartner() {
        return currentPartner;
    }

    /**
     * Any tag other than the agent id queues the relay stage.
     */
    public void getBattery(byte tag) {
        if (tag == DeviceRole2.AGENT.getId()) {
            stageQueue.offer(new GetBattery(this));
        } else {
            stageQueue.offer(new GetBatteryRelay(this));
        }
        startPollStageQueue();
    }


    /**
     * PARTNER queues only relay stages and AGENT only local ones. Any other role queues both
     * sides, local first. Within each side the default name comes before the user name.
     */
    public void getDeviceName(DeviceRole2 role) {
        if (role != DeviceRole2.PARTNER) {
            stageQueue.offer(new GetDefaultDeviceName(this));
            stageQueue.offer(new GetUserDeviceName(this));
        }
        if (role != DeviceRole2.AGENT) {
            stageQueue.offer(new GetDefaultDeviceNameRelay(this));
            stageQueue.offer(new GetUserDeviceNameRelay(this));
        }
        startPollStageQueue();
    }

    /**
     * Uses the same role split as getDeviceName, and the role is also passed into each stage.
     */
    public void getFwInfo(DeviceRole2 role) {
        if (role != DeviceRole2.PARTNER) {
            stageQueue.offer(new GetFwInfo(this, role));
        }
        if (role != DeviceRole2.AGENT) {
            stageQueue.offer(new GetFwInfoRelay(this, role));
        }
        startPollStageQueue();
    }

    public void getFwVersion(DeviceRole2 role) {
        // Unlike getFwInfo, this always queues exactly one stage: relay for PARTNER, local for
        // every other role.
        stageQueue.offer(role == DeviceRole2.PARTNER ? new GetFwVersionRelay(this, role) : new GetFwVersion(this, role));
        startPollStageQueue();
    }


    public void getGameModeState() {
        stageQueue.offer(new GetGameMode(this));
        startPollStageQueueSilently();
    }




    public AbstractHost getConnectionManager() {
        return connectionManager;
    }

    @Override
    public AbstractHost getHost() {
        return connectionManager;
    }

    /**
     * The agent side the last agent-side read reported (setApiFlag); the key-action stages choose
     * their slots by it.
     */
    public boolean isAgentRight() {
        return agentRight;
    }




    /**
     * Mirrors setGestureInfo: with both flags true, the local read is queued before the relay
     * read.
     */
    public void getGestureInfo(boolean isLocal, boolean isRemote) {
        if (isLocal) stageQueue.offer(new MmiStageGetKeyActionFromRam(this));
        if (isRemote) stageQueue.offer(new MmiStageRelayGetKeyActionFromRam(this));
        startPollStageQueue();
    }



}
