/*
 * Runs a firmware update for a single device or a dual (agent and partner) target on top of
 * RaceFotaManager by queuing stages that query state, transfer, ping and commit. start sets packet
 * timing and then either connects the transport or, when the host is already busy, goes straight
 * to onRestartFota, which queues the query stages. When the queried states arrive,
 * onAgentStateReady (single) or onQueryStateReady (dual) picks the next action. That action runs
 * after a one-second delay on the main looper: start the transfer, switch roles, report the commit
 * result or begin periodic pings. A 9-second ping timer runs between transfer and commit, and
 * startCommitProcess stops it before committing.
 */
package app.fota;

import android.os.Handler;

import app.manager.DeviceManager;
import app.fota.action.DualAction;
import app.fota.action.SingleAction;
import app.fota.FotaStage;
import app.fota.StageSkip;
import app.fota.stage.CheckIntegrityStage;
import app.fota.stage.EraseStage;
import app.fota.stage.QueryStateStage;
import app.fota.stage.WriteStage;
import app.fota.tws.EraseFlashStage;
import app.fota.tws.PingStage;
import app.fota.tws.QueryRecipientStage;
import app.fota.tws.QueryTwsStateStage;
import app.fota.tws.RecipientStage;
import app.fota.tws.TwsFinishStage;
import app.fota.tws.TwsWriteFlashStage;
import app.packet.Packet;
import app.role.DeviceRole2;
import app.state.AppState;
import lorvevel.host.HostStateListener;
import lorvevel.link.LinkType;
import transport.BleTransport;
import transport.ClassicTransport;
import transport.Transport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class FotaManager extends RaceFotaManager {

    protected static String logTag = "AirohaFotaMgr1568";
    /**
     * Static, so a new value set by start applies to every instance; start takes the size in
     * KiB, so size 512 gives 524288 bytes.
     */
    protected static int blockSize = 512 * 1024;
    /**
     * Firmware source. When both are set, onAgentStateReady and notifyDualAction use filePath
     * first, and both are cleared once a commit result is reported.
     */
    protected String filePath;
    protected byte[] binaryData;
    /**
     * Connection descriptor from the constructor; its address names the host, and in start its
     * link type chooses a BLE or a classic connect.
     */
    protected Transport deviceInfo;
    /**
     * Applied to both configs only for background runs; foreground runs always use mode 2.
     */
    protected int channelMode = 1;
    /**
     * Listener list read by the ping timer thread, the main looper and stage callbacks;
     * addListener keeps out duplicates.
     */
    protected List<FotaListener> listeners2 = Collections.synchronizedList(new ArrayList<>());
    /**
     * Both stay null while no ping cycle runs; startPingTimerTask sets them under mainLock and
     * stopPingTimerTask clears them.
     */
    private Timer pingTimer;
    private TimerTask pingTask;

    public FotaManager(DeviceManager manager, Transport info) {
        super(manager);
        host = manager;
        deviceInfo = info;
        setDeviceAddress(info.getAddress());
    }

    /**
     * Runs on the Timer's own thread, not the main looper, once per period set in
     * startPingTimerTask.
     */
    class PingTimerTask extends TimerTask {
        @Override
        public void run() {
            sendPingRequest();
        }
    }

    /**
     * Maps a stage's own progress onto the overall bar: base is where the stage starts and scale
     * is how many points it spans; a negative base means the stage reports nothing.
     */
    class ProgressRange {
        int base;
        int scale;

        public ProgressRange(int base, int scale) {
            this.base = base;
            this.scale = scale;
        }
    }

    /**
     * threshold goes to both configs, partialReadKB sets blockSize in KiB, and dual selects the
     * two-device flow. background selects the 200 timeout and interval mode, and adaptive applies
     * only together with background.
     */
    public void start(int threshold, boolean background, boolean dual, boolean adaptive, int partialReadKB) {
        logger.d(logTag, "function = start()");

        // Resets per-run flags so a new run does not inherit the action or commit state of an
        // earlier cancelled or committed run.
        batteryThreshold = threshold;
        singleConfig.batteryThreshold = threshold;
        dualConfig.batteryThreshold = threshold;
        rhoOrCommitCount = 0;
        actingDualAction = DualAction.UNKNOWN;
        actingSingleAction = SingleAction.UNKNOWN;
        blockSize = partialReadKB * 1024;
        dualTarget = dual;
        cancelPending = false;
        doingCommit = false;
        doingRoleSwitch = false;
        deviceCancelled = false;
        commitPending = false;
        Packet.setDebugEnabled(false);

        singleFotaRunning = false;
        // singleFotaRunning ends true only for background adaptive runs.
        if (background) {
            singleConfig.mode = channelMode;
            dualConfig.mode = channelMode;
            if (adaptive) {
                singleFotaRunning = true;
                singleConfig.state = AppState.Adaptive;
                dualConfig.state = AppState.Adaptive;
            } else {
                singleConfig.state = AppState.Background;
                dualConfig.state = AppState.Background;
            }
            // Background runs use 200 for both timeouts and the transmit interval, long packets
            // and a command count of 3; foreground runs set all of these to zero and turn long
            // packets off.
            dualConfig.timeout = 200;
            singleConfig.timeout = 200;
            setLongPacketMode(true);
            setPacketCmdCount(3);
            setTransmitInterval(200);
        } else {
            singleConfig.mode = 2;
            dualConfig.mode = 2;
            singleConfig.state = AppState.Active;
            singleConfig.timeout = 0;
            dualConfig.state = AppState.Active;
            dualConfig.timeout = 0;
            setLongPacketMode(false);
            setPacketCmdCount(0);
            setTransmitInterval(0);
        }
        renewStageQueue();
        fotaRunning = true;
        // hostName still holds the address set by setDeviceAddress. A busy host means the link
        // exists, so the query starts without reconnecting.
        if (host.isBusy(hostName)) {
            onRestartFota();
        } else {
            HashMap<String, HostStateListener> cbMap = new HashMap<>();
            cbMap.put(logTag, connectionListener);
            hostName = deviceInfo.getAddress();
            // The cast follows the link type: a GATT_LE descriptor must be a BleTransport and any
            // other a ClassicTransport, or the cast throws ClassCastException.
            transport = deviceInfo.getLinkType() == LinkType.GATT_LE ? host.connect2((BleTransport) deviceInfo, cbMap) : host.connectClassic((ClassicTransport) deviceInfo, cbMap);
            // When connect returns null, no listener is registered for this run.
            if (transport != null) {
                transport.registerCommandListener(logTag, connectionListener);
                transport.registerHostListener(logTag,packetListener);
            }
        }
    }

    /**
     * Each tick stops the current stage and replaces the queue with a single PingStage, so pinging
     * discards whatever stage was pending.
     */
    private void sendPingRequest() {
        logger.d(logTag, "function = sendPingReq()");
        if (!transport.isOpened()) {
            logger.d(logTag, "error = Device is disconnected, so stop the ping task");
            stopPingTimerTask();
            return;
        }
        // Pinging stops and PING_FAIL is reported once the no-response count exceeds 3, e.g. at 4;
        // the log prints count - 1.
        int count = PingStage.getNoRespCount();
        if (count > 3) {
            logger.d(logTag, "error = the No Resp Count of Ping: " + (count - 1) + " is out of limit");
            stopPingTimerTask();
            notifyFailure(FotaStatus2.PING_FAIL);
            return;
        }
        if (currentStage != null) {
            currentStage.stop();
        }
        renewStageQueue();

        // Role byte 0x1 is used for dual targets and 0x0 for single ones.
        if (dualTarget) {
            stagesQueue.offer(new PingStage(this, (byte) 0x1));
        } else {
            stagesQueue.offer(new PingStage(this, (byte) 0x0));
        }
        startStageQueue();
    }

    @Override
    protected void onAgentStateReady() {
        logger.d(logTag, "function = handleQueriedStates()");
        logger.d(logTag, "state = historyState: " + agentState);

        // Copied before posting, so the delayed check uses the state queried now even if
        // agentState changes during the second.
        int queriedState = agentState;
        fotaRunning = false;
        commitPending = false;
        Handler handler = new Handler(host.getContext().getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // State 0x0211 starts the ping cycle and sends onQueryComplete, without starting
                // any transfer.
                if (queriedState == 0x0211) {
                    startPingTimerTask();
                    for (FotaListener listener : listeners2) {
                        if (listener != null) {
                            listener.onQueryComplete();
                        }
                    }
                    return;
                }
                logger.d(logTag, "state = mActingSingleAciton: " + actingSingleAction);
                logger.d(logTag, "state = mIsDoingCommit: " + doingCommit);
                // An action already marked StartFota means an earlier query began the transfer, so
                // a repeated query does not start another.
                if (actingSingleAction == SingleAction.StartFota) {
                    return;
                }
                // During a commit the query decides the result: 0x0101 gives onCommitDone and any
                // other state COMMIT_FAIL; the firmware source is dropped either way.
                if (doingCommit) {
                    fotaRunning = false;
                    doingCommit = false;
                    filePath = null;
                    binaryData = null;
                    actingSingleAction = SingleAction.UNKNOWN;
                    logger.d(logTag, "state = mActingSingleAciton: " + actingSingleAction);
                    if (queriedState == 0x0101) {
                        notifyCommitDone();
                    } else {
                        notifyError(FotaStatus2.COMMIT_FAIL);
                    }
                    return;
                }
                // Marked before the retryEnabled check, so when flash operations are blocked a
                // later query still stops at the StartFota check.
                actingSingleAction = SingleAction.StartFota;
                if (!retryEnabled) {
                    logger.d(logTag, "state = mIsFlashOperationAllowed: " + retryEnabled);
                    return;
                }
                if (filePath != null) {
                    startSingleFotaFromFile(filePath, singleConfig, blockSize);
                } else if (binaryData != null) {
                    startSingleFotaFromBytes(binaryData, singleConfig, blockSize);
                } else {
                    logger.d(logTag, "state = Both mFilePath and mBinayFile are null");
                }
            }
        }, 1000);
    }

    @Override
    protected void onQueryStateReady() {
        logger.d(logTag, "function = handleTwsQueriedStates()");
        logger.d(logTag, "state = mAgentFotaState: " + agentQueryState);
        logger.d(logTag, "state = mPartnerFotaState: " + partnerQueryState);

        fotaRunning = false;
        commitPending = false;
        // Both states at 0x0311 lead to TwsCommit after a started transfer and otherwise to
        // StartFota. With only the agent at 0x0311, a started transfer leads to RoleSwitch and
        // otherwise to StartFota. Any other agent state leads to StartFota.
        if (agentQueryState == 0x0311) {
            if (partnerQueryState == 0x0311) {
                if (actingDualAction == DualAction.StartFota) {
                    notifyDualAction(DualAction.TwsCommit);
                } else {
                    notifyDualAction(DualAction.StartFota);
                }
            } else {
                if (actingDualAction == DualAction.StartFota) {
                    // fotaRunning is raised again only on the role-switch path, because the run
                    // goes on after the switch.
                    fotaRunning = true;
                    notifyDualAction(DualAction.RoleSwitch);
                } else {
                    notifyDualAction(DualAction.StartFota);
                }
            }
        } else {
            notifyDualAction(DualAction.StartFota);
        }
    }

    /**
     * Stops the current stage and the ping timer. The lock is tried at once, then for up to 5 s;
     * unlock in finally runs only if one attempt got it.
     */
    @Override
    protected void stopPingTimerTask() {
        logger.d(logTag, "function = stopPingTimerTask()");
        try {
            // startPingTimerTask and startCommitProcess call this while already holding mainLock.
            // The nested tryLock succeeds at once only because the lock is reentrant, and each
            // finally releases one hold.
            if (mainLock.tryLock() || mainLock.tryLock(5000L, TimeUnit.MILLISECONDS)) {
                if (currentStage != null) {
                    currentStage.stop();
                }
                if (pingTimer != null) {
                    pingTimer.cancel();
                    pingTimer = null;
                    // Clears scheduled sends tagged "LorvevelFOTA" only when a ping timer existed.
                    transport.cancelSchedule("LorvevelFOTA");
                }
                if (pingTask != null) {
                    pingTask.cancel();
                    pingTask = null;
                }
            }
        } catch (Exception exception) {
            logger.e(exception);
        } finally {
            if (mainLock.isHeldByCurrentThread()) {
                mainLock.unlock();
            }
        }
    }

    protected ProgressRange getProgressRange(StageSkip stageSkip) {
        // share of the overall progress taken by the erase stages
        int eraseShare = 0;
        if (FotaStage.eraseCount > 20) {
            int eraseStages = FotaStage.eraseCount;
            int writeStages = FotaStage.writeCount;
            eraseShare = (int) ((float) eraseStages / (writeStages + eraseStages) * 100);
        }
        if (stageSkip instanceof EraseFlashStage) {
            if (FotaStage.eraseCount > 20) {
                return new ProgressRange(0, eraseShare);
            }
        } else if (stageSkip instanceof TwsWriteFlashStage) {
            return new ProgressRange(eraseShare, 99 - eraseShare);
        } else if (stageSkip instanceof CheckIntegrityStage) {
            // The integrity check takes the last point, from 99 to 100.
            return new ProgressRange(99, 1);
        } else if (stageSkip instanceof EraseStage) {
            if (FotaStage.eraseCount > 20) {
                return new ProgressRange(0, eraseShare);
            }
        } else if (stageSkip instanceof WriteStage) {
            return new ProgressRange(eraseShare, 99 - eraseShare);
        }
        // Any other stage type gets base -1, which notifyStageProgress treats as nothing to
        // report.
        return new ProgressRange(-1, 0);
    }

    protected void notifyCommitDone() {
        for (FotaListener listener : listeners2) {
            if (listener != null) {
                listener.onCommitDone();
            }
        }
    }

    @Override
    protected void notifyTransferStarted() {
        for (FotaListener listener : listeners2) {
            if (listener != null) {
                listener.onTransferStarted();
            }
        }
    }

    @Override
    protected void notifyStageProgress(DeviceRole2 agent, StageSkip stageSkip, int currentStage, int totalStage) {
        // For erase and write stages, currentStage + count - totalStage is the stage's position in
        // its group when that group fills the last count places of totalStage. For example,
        // writeCount 70, totalStage 100 and currentStage 65 give (65 + 70 - 100) / 70 = 0.5; times
        // 69 plus 30 is 64.5, truncated to 64.
        ProgressRange range = getProgressRange(stageSkip);
        int baseProgress = range.base;
        if (baseProgress < 0) {
            return;
        }
        int progressPercentage;
        if (stageSkip instanceof EraseFlashStage) {
            progressPercentage = (int) ((float) baseProgress + (float) (currentStage + FotaStage.eraseCount - totalStage) / FotaStage.eraseCount * range.scale);
        } else if (stageSkip instanceof TwsWriteFlashStage) {
            progressPercentage = (int) ((float) baseProgress + (float) (currentStage + FotaStage.writeCount - totalStage) / FotaStage.writeCount * range.scale);
        } else if (stageSkip instanceof EraseStage) {
            progressPercentage = (int) ((float) baseProgress + (float) (currentStage + FotaStage.eraseCount - totalStage) / FotaStage.eraseCount * range.scale);
        } else if (stageSkip instanceof WriteStage) {
            progressPercentage = (int) ((float) baseProgress + (float) (currentStage + FotaStage.writeCount - totalStage) / FotaStage.writeCount * range.scale);
        } else {
            // Other stages, such as the integrity check, scale currentStage / totalStage into
            // their range, e.g. 1 of 2 gives 99 + 0.5, truncated to 99.
            progressPercentage = (int) ((float) baseProgress + (float) currentStage / (float) totalStage * range.scale);
        }
        logger.d(logTag, "state = over-all progress: " + progressPercentage + "; " + stageSkip.getClass().getSimpleName());
        // Listeners get progress only during a transfer or a dual commit action; during queries
        // progress is only logged.
        if (actingDualAction == DualAction.StartFota || actingDualAction == DualAction.TwsCommit || actingSingleAction == SingleAction.StartFota) {
            for (FotaListener listener : listeners2) {
                if (listener != null) {
                    listener.onProgress(progressPercentage, agent);
                }
            }
        }
    }

    public void requestDualFotaInfo() {
        deviceCancelled = false;
        logger.d(logTag, "function = queryDualFotaInfo");
        // Stages are offered in this order: TWS state query, recipient and query-recipient for
        // role 0 and role 1, then TwsFinishStage.
        renewStageQueue();
        Packet.setDebugEnabled(false);
        stagesQueue.offer(new QueryTwsStateStage(this));
        stagesQueue.offer(new RecipientStage(this, (byte) 0x0));
        stagesQueue.offer(new RecipientStage(this, (byte) 0x1));
        stagesQueue.offer(new QueryRecipientStage(this, (byte) 0x0));
        stagesQueue.offer(new QueryRecipientStage(this, (byte) 0x1));
        stagesQueue.offer(new TwsFinishStage(this));
        startStageQueue();
    }

    protected void notifyDualAction(DualAction action) {
        logger.d(logTag, "function = notifyDualAction()");
        logger.d(logTag, "state = actionEnum: " + action);
        logger.d(logTag, "state = mActingDualAction: " + actingDualAction);
        logger.d(logTag, "state = mIsDoingCommit: " + doingCommit);

        // A StartFota arriving while StartFota is already active is ignored, so a second transfer
        // is not started.
        if (DualAction.StartFota == actingDualAction && DualAction.StartFota == action) {
            return;
        }
        // With a commit in progress, the query decides the result: both states 0x0101 give
        // onCommitDone and anything else COMMIT_FAIL. The source is cleared and the action reset
        // to UNKNOWN.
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
        // Recorded before the retryEnabled check, so notifyStageProgress and later calls see the
        // action even when flash operations are blocked.
        actingDualAction = action;
        if (!retryEnabled) {
            logger.d(logTag, "error = mIsFlashOperationAllowed: " + retryEnabled);
            return;
        }
        Handler handler = new Handler(host.getContext().getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (DualAction.StartFota == action) {
                    if (filePath != null) {
                        // No second image is passed here; RelayFotaManager passes its relay image
                        // in this place.
                        startDualFotaFromFiles(filePath, null, dualConfig, blockSize);
                    } else if (binaryData != null) {
                        startDualFotaFromBytes(binaryData, null, dualConfig, blockSize);
                    } else {
                        logger.d(logTag, "state = Both mFilePath and mBinayFile are null!");
                    }
                }
                // Reached when both sides report 0x0311 after a transfer. Listeners get 100 for
                // the partner and onQueryComplete, and pings run until startCommitProcess stops
                // them.
                if (DualAction.TwsCommit == action) {
                    startPingTimerTask();
                    for(FotaListener listener : listeners2) {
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

    public void requestSingleFotaInfo() {
        deviceCancelled = false;
        logger.d(logTag, "function = querySingleFotaInfo");
        renewStageQueue();
        Packet.setDebugEnabled(false);
        // Single-target query: recipient and query-recipient for role 0, then QueryStateStage.
        stagesQueue.offer(new RecipientStage(this, (byte) 0x0));
        stagesQueue.offer(new QueryRecipientStage(this, (byte) 0x0));
        stagesQueue.offer(new QueryStateStage(this));
        startStageQueue();
    }

    @Override
    protected void onInterrupted(String func) {
        // func is only logged; every non-null listener receives INTERRUPTED.
        logger.d(logTag, "function = notifyAppListenerInterrupted, variable = " + func);
        for (FotaListener listener : listeners2) {
            if (listener != null) {
                listener.onError(FotaStatus2.INTERRUPTED);
            }
        }
    }

    public void addListener(FotaListener listener) {
        // contains compares by equals, so the same listener added twice keeps one entry; a null
        // entry is skipped by every notify loop.
        if (!listeners2.contains(listener)) {
            listeners2.add(listener);
        }
    }

    @Override
    public void notifyFailure(FotaStatus2 error) {
        notifyError(error);
    }

    protected void notifyError(FotaStatus2 status) {
        logger.d(logTag, "function = notifyError: error: " + status.toString());
        for (FotaListener listener : listeners2) {
            if (listener != null) {
                listener.onError(status);
            }
        }
    }

    public void setChannelMode(int value) {
        // Only start reads this, so a new value takes effect at the next background start.
        channelMode = value;
    }

    @Override
    protected void restartRoleSwitch() {
        // A role-switch restart here only sends onTransferDone to each listener.
        for (FotaListener listener : listeners2) {
            if (listener != null) {
                listener.onTransferDone();
            }
        }
    }

    public void setDeviceAddress(String addr) {
        hostName = addr;
        // When host.getHost returns null, nothing is registered here; start registers the
        // listeners after it connects.
        transport = host.getHost(addr);
        if (transport != null) {
            transport.registerCommandListener(logTag, connectionListener);
            transport.registerHostListener(logTag,packetListener);
        }
    }

    @Override
    protected void onRhoFinished() {
        for (FotaListener listener : listeners2) {
            if (listener != null) {
                listener.onDeviceConnected();
            }
        }
    }

    @Override
    protected void onAbnormalDisconnect() {
        notifyError(FotaStatus2.ABNORMALLY_DISCONNECTED);
    }

    public void setFilePath(String path) {
        filePath = path;
    }

    @Override
    protected void onRestartFota() {
        logger.d(logTag, "function = queryAfterConnected()");
        // Returns without querying while stages are still queued, so a reconnect does not add a
        // second query to a running queue.
        if (stagesQueue != null && !stagesQueue.isEmpty()) {
            logger.d(logTag, "state = mStagesQueue is not empty");
            return;
        }
        defaultDevice = DeviceRole2.AGENT;
        if (dualTarget) {
            requestDualFotaInfo();
        } else {
            requestSingleFotaInfo();
        }
        // onConnected is not sent while a role switch is in progress.
        if (!doingRoleSwitch) {
            for (FotaListener listener : listeners2) {
                if (listener != null) {
                    listener.onConnected();
                }
            }
        }
    }

    protected void startPingTimerTask() {
        logger.d(logTag, "function = startPingTimerTask()");
        try {
            if (mainLock.tryLock() || mainLock.tryLock(5000L, TimeUnit.MILLISECONDS)) {
                // Stopping first leaves at most one ping cycle. The no-response count is reset,
                // and the first ping fires 9 s after scheduling, then every 9 s.
                stopPingTimerTask();
                fotaRunning = true;
                PingStage.resetNoRespCount();
                pingTask = new PingTimerTask();
                pingTimer = new Timer();
                int period = 9000; //9sec
                pingTimer.scheduleAtFixedRate(pingTask, period, period);
            }
        } catch (Exception exception) {
            logger.e(exception);
        } finally {
            if (mainLock.isHeldByCurrentThread()) {
                mainLock.unlock();
            }
        }
    }

    @Override
    public void cancel() {
        logger.d(logTag, "function = cancel()");
        // Pings stop before the base cancel, so no later tick rebuilds the stage queue.
        stopPingTimerTask();
        super.cancel();
    }

    @Override
    public void destroy() {
        logger.d(logTag, "function = destroy()");
        stopPingTimerTask();
        if (transport != null) {
            // Unregisters under logTag, the key used when the listeners were registered.
            transport.unregisterCommandListener(logTag);
            transport.unregisterHostListener(logTag);
        }
        super.destroy();
    }

    /**
     * Cancels pings, retries and scheduled packets before commit so no stray packet arrives
     * mid-commit; the mode chosen in start selects dual or single commit.
     */
    public void startCommitProcess(int value) {
        logger.d(logTag, "function = startCommitProcess: batteryThrd: " + value);
        try {
            if (mainLock.tryLock() || mainLock.tryLock(5000L, TimeUnit.MILLISECONDS)) {
                stopPingTimerTask();
                cancelRetryTimers();
                cancelLongPacketTimer();
                transport.cancelSchedule("LorvevelFOTA");
                // The counter restarts at 0 for this commit, and commitPending stays set until a
                // query result clears it.
                rhoOrCommitCount = 0;
                commitPending = true;
                if (dualTarget) {
                    startTwsCommit(value);
                } else {
                    actingSingleAction = SingleAction.Commit;
                    startSingleCommit(value);
                }
                // defaultDevice goes back to AGENT only after the commit has been started.
                defaultDevice = DeviceRole2.AGENT;
            }
        } catch (Exception exception) {
            logger.e(exception);
        } finally {
            if (mainLock.isHeldByCurrentThread()) {
                mainLock.unlock();
            }
        }
    }
}
