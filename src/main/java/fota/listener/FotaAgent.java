/*
 * Serialises the public calls, host callbacks and timers onto one daemon worker thread, so the
 * task queue, the flags and the image state change on that thread. run loads a task list with its
 * progress step count and completion callback; next sends each task's commands, handlePacket
 * routes replies and decides between complete, resend and fail, and onTimeout covers silence. The
 * link callbacks feed the same loop: onLinkReady starts a transfer that waited for the link, or
 * the second half after a role switch, and onLinkDropped ends or advances what runs. fail is the
 * single error exit.
 */
package fota.listener;

import app.fota.FotaStatus2;
import app.fota.stage2.CancelFotaStage;
import app.fota.stage2.CheckIntegrityStage;
import app.fota.stage2.ErasePartitionStage;
import app.fota.stage2.GetAgentChannelStage;
import app.fota.stage2.GetAgentClientVersionStage;
import app.fota.stage2.GetAvaDstStage;
import app.fota.stage2.GetModelNameStage;
import app.fota.stage2.PingTwsStage;
import app.fota.stage2.QueryPartitionStage;
import app.fota.stage2.StartFotaStage;
import app.fota.stage2.WriteFlashStage;
import app.fota.stage2.WriteStateStage;
import app.fota.steps.RoleSwitchStep;
import app.fota.steps.TwsCommitStep;
import app.fota.util.HexUtil;
import app.fota2.CommitTask;
import app.fota3.AgentCommand;
import app.link.PacketParser;
import app.manager.DeviceManager;
import app.packet2.Command;
import app.packet2.CommandStatus;
import app.role.DeviceRole2;
import app.task.BaseTask;
import com.lorvevel.liblogger.LorvevelLogger;
import fota.model.FotaEvent2;
import lorvevel.host.AbstractHost;
import lorvevel.host.HostDataListener;
import lorvevel.host.HostStateListener;
import lorvevel.host.TxScheduler;
import model.PartitionInfo;
import transport.BleTransport;
import transport.ClassicTransport;
import transport.Transport;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The AB155x update engine that FotaControl drives. It runs the tasks of app/fota/stage2,
 * app/fota/steps and app/fota2 one at a time on its own thread: a task's commands go to the device
 * through the host, and the reply with the task's command id and reply type comes back to it. A
 * command the task marks NotSend, or a task without a reply within its timeout, is sent again, up
 * to three sends in all. Results go to the FotaListener set (FotaListenerMgr) and the
 * FotaExListener set (FotaExListenerMgr).
 * <p>
 * A transfer reads the agent's channel (0x0CD4) and its FOTA partition (0x1C00), runs start
 * (0x1C08) and write state started (0x1C06 0x0200, or 0x0300 for both earbuds), erases the
 * partition (0x0404) and writes the image into it (0x0402), then runs integrity check (0x1C01)
 * and write state image complete (0x0211 or 0x0311). A dual (TWS) transfer also finds the partner
 * (0x0D00), and reads, erases and writes its partition with its own image through the relay
 * (0x0D01); it then switches roles (0x0CD7), the link drops, comes back to the other earbud as
 * agent, and start, the state writes and the integrity check run for it. While the update waits
 * to be applied the device is pinged (0x1C1B) every 9 s. Applying commits (0x1C02, or 0x1C11 for
 * both earbuds); stopping cancels (0x1C03). Progress counts the transfer's tasks, and each erase
 * or write block as its share of its task.
 */
public class FotaAgent {
    private static final String TAG = "LorvevelFotaAgent";
    /**
     * next records one attempt per send and resend one more; resend fails the task once the count
     * reaches 3 instead of sending.
     */
    private static final int MAX_SENDS = 3;
    private static final int MAX_MISSED_PINGS = 3;
    /**
     * Also the delay before the first ping after the transfer completes.
     */
    private static final int PING_PERIOD_MS = 9000;

    private final String address;
    private final DeviceManager manager;
    private final LorvevelLogger logger = LorvevelLogger.getInstance();
    /**
     * One thread, so queued work runs in order and never overlaps; daemon, so it does not keep the
     * process alive.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, TAG);
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Tags given to registerListener, removed from FotaListenerMgr at destroy.
     */
    private final List<String> listenerTags = new ArrayList<>();
    /**
     * Replaced by attachHost when the manager holds a different host for the address, e.g. after
     * the link reopens.
     */
    private AbstractHost host;

    private String rightPath;
    private String leftPath;
    private boolean background;
    private boolean dual;
    private boolean forceMode;
    /**
     * True when the agent is the right earbud; side() uses it to pick images and partitions, and
     * only session.setAgentRight changes it.
     */
    private boolean agentRight = false;
    /**
     * Set once the role switch is done and the other earbud runs as agent; beginTransfer then
     * skips the query, erase and write tasks.
     */
    private boolean secondHalf = false;
    private InputStream binStream;
    private InputStream leftStream;
    private InputStream rightStream;
    // The left and the right earbud's image, and FOTA partition.
    private final byte[][] images = new byte[2][];
    private final PartitionInfo[] partitions = new PartitionInfo[2];
    /**
     * Low byte of the byte sum of the agent's image, computed in openImages and handed to tasks
     * through the session.
     */
    private byte integrityCode;

    private final Queue<BaseTask> tasks = new LinkedList<>();
    private BaseTask current;
    /**
     * Runs once the queued list empties; null for lists that end silently, such as the info reads.
     */
    private Runnable whenDone;
    /**
     * Number of tasks that count toward progress; progressDone counts completed ones up to it.
     */
    private int progressSteps;
    private int progressDone;
    private ScheduledFuture<?> timeout;
    private ScheduledFuture<?> pingTimer;
    /**
     * The ping in flight; handlePacket checks its replies before the current task's.
     */
    private PingTwsStage ping;
    // A transfer or commit runs, so losing the link is an error.
    private boolean transferring = false;
    // The role switch dropped the link; the other earbud comes back as agent.
    private boolean reconnecting = false;
    // startTransfer opened the link and waits for it.
    private boolean startPending = false;
    /**
     * Replaced before each task that waits for the link to drop, and counted down on the host's
     * thread, so a task waiting on it sees the drop even while the worker is busy.
     */
    private volatile CountDownLatch linkDown = new CountDownLatch(1);

    /**
     * The agent works on the host the manager holds for the address; the transport that opens a
     * link comes with startTransfer.
     */
    public FotaAgent(String address, DeviceManager manager, Transport transport) {
        this.address = address;
        this.manager = manager;
        // Registers the listeners now when the manager already holds a host for the address;
        // otherwise startTransfer attaches one later.
        attachHost();
    }

    public void init(String tag, FotaExListener listener) {
        FotaExListenerMgr.getInstance().addListener(tag, listener);
    }

    public void registerListener(String tag, FotaListener listener) {
        listenerTags.add(tag);
        FotaListenerMgr.getInstance().addListener(tag, listener);
    }

    /**
     * The images of the right and left earbud; one null, or both the same, gives one image for
     * both.
     */
    public void setBinPaths(String rightPath, String leftPath) {
        this.rightPath = rightPath;
        this.leftPath = leftPath;
    }

    /**
     * Reads the agent's version (FotaListener.onResponse) and the model name (onText).
     */
    public void requestSingleInfo() {
        // run replaces whatever list is queued, so a call during a transfer drops the transfer's
        // remaining tasks; steps 0 means no progress is reported.
        worker.execute(() -> run(Arrays.asList(new GetAgentClientVersionStage(session, DeviceRole2.AGENT.getId()),
                new GetModelNameStage(session)), 0, null));
    }

    /**
     * As requestSingleInfo, with the partner's version too.
     */
    public void requestDualInfo() {
        worker.execute(() -> run(Arrays.asList(new GetAgentClientVersionStage(session, DeviceRole2.AGENT.getId()),
                new GetAgentClientVersionStage(session, DeviceRole2.PARTNER.getId()),
                new GetModelNameStage(session)), 0, null));
    }

    /**
     * Starts the transfer, first opening the link with the given transport when it is down. The
     * battery threshold is logged only: no task of this stack reads the battery.
     */
    public void startTransfer(Transport transport, int batteryThreshold, boolean background, boolean dual,
                              boolean forceMode) {
        logger.d(TAG, "function = startTransfer: batteryThreshold: " + batteryThreshold + "; dual: " + dual);
        worker.execute(() -> {
            this.background = background;
            this.dual = dual;
            this.forceMode = forceMode;
            secondHalf = false;
            // Cleared so getSizeLimitA and getSizeLimitB report 0 until this run's partition
            // queries fill them.
            Arrays.fill(partitions, null);
            // When the manager reports the address busy the transfer begins at once; otherwise it
            // connects, and onLinkReady calls readChannel once the host is initialised.
            if (manager.isBusy(address)) {
                readChannel();
                return;
            }
            startPending = true;
            HashMap<String, HostStateListener> listeners = new HashMap<>();
            listeners.put(TAG, stateListener);
            // Any transport that is not a BleTransport is cast to ClassicTransport, which throws
            // ClassCastException for another type.
            if (transport instanceof BleTransport) {
                manager.connectBle((BleTransport) transport, listeners);
            } else {
                manager.connectClassic((ClassicTransport) transport, listeners);
            }
            attachHost();
        });
    }

    /**
     * Commits the transferred image; the slot is logged only, the commit commands carry none.
     */
    public void applyFirmware(int slot) {
        logger.d(TAG, "function = applyFirmware: " + slot);
        worker.execute(() -> {
            // Stops the pings first, so no ping tick sends during the commit.
            stopPing();
            BaseTask commit;
            if (dual) {
                commit = new TwsCommitStep(session);
                // The dual commit completes when the link drops: onLinkDropped completes it, next
                // finds the list empty and onCommitted runs.
                commit.setWaitForDisconnect(true);
            } else {
                commit = new CommitTask(session);
            }
            // Set so that a drop during a commit that does not wait for it is reported as an
            // abnormal disconnect.
            transferring = true;
            run(Arrays.asList(commit), 0, this::onCommitted);
        });
    }

    /**
     * Drops what runs and asks the device to cancel; its reply ends the update as USER_CANCELED.
     */
    public void stopTransfer() {
        worker.execute(() -> {
            // stopAll leaves the images open and Command busy; fail, onCommitted, a reported drop
            // and destroy are what close them.
            stopAll();
            run(Arrays.asList(new CancelFotaStage(session, true, DeviceRole2.AGENT.getId())), 0, null);
        });
    }

    public void destroy() {
        // The host listeners go first, on the caller's thread; after shutdown the worker rejects
        // new work, so a late host callback would throw.
        if (host != null) {
            host.unregisterHostListener(TAG);
            host.unregisterCommandListener(TAG);
        }
        worker.execute(() -> {
            stopAll();
            closeImages();
            Command.setBusy(false);
        });
        // shutdown still runs the cleanup queued just above.
        worker.shutdown();
        for (String tag : listenerTags) {
            FotaListenerMgr.getInstance().removeListener(tag);
        }
        // FotaListener entries are removed by this agent's tags, while the FotaExListener set is
        // cleared as a whole.
        FotaExListenerMgr.getInstance().clearListeners();
    }

    private AbstractHost attachHost() {
        AbstractHost found = manager.getHost(address);
        // Registering only on a new host object keeps one host from getting the listeners twice;
        // when the manager has none, the old host stays.
        if (found != null && found != host) {
            host = found;
            host.registerHostListener(TAG, dataListener);
            host.registerCommandListener(TAG, stateListener);
        }
        return host;
    }

    private void readChannel() {
        // The channel read runs as its own list with steps 0, and its callback beginTransfer
        // starts the transfer list.
        run(Arrays.asList(new GetAgentChannelStage(session)), 0, this::beginTransfer);
    }

    private void beginTransfer() {
        // Images are reopened for each half; after the role switch side(false) points to the other
        // earbud, so integrityCode is taken from its image.
        if (!openImages()) {
            fail(AgentCommand.Start, FotaStatus2.FOTA_BIN_FILE_NOT_FOUND);
            return;
        }
        List<BaseTask> list = new ArrayList<>();
        if (!secondHalf) {
            list.add(new QueryPartitionStage(session, false));
            if (dual) {
                list.add(new GetAvaDstStage(session));
                list.add(new QueryPartitionStage(session, true));
            }
        }
        list.add(new StartFotaStage(session, forceMode));
        // A single first half lists 7 tasks, a dual first half 11, and a dual second half only
        // start, the two state writes and the integrity check: 4.
        list.add(new WriteStateStage(session, dual ? 0x0300 : 0x0200));
        // The first half writes both earbuds' images, so the second has none to write.
        if (!secondHalf) {
            list.add(new ErasePartitionStage(session, false));
            list.add(new WriteFlashStage(session, false));
            if (dual) {
                list.add(new ErasePartitionStage(session, true));
                list.add(new WriteFlashStage(session, true));
            }
        }
        list.add(new CheckIntegrityStage(session));
        list.add(new WriteStateStage(session, dual ? 0x0311 : 0x0211));
        transferring = true;
        // Taken before the role switch is added, so with 11 steps the role switch completes
        // without moving progress past 100.
        int steps = list.size();
        if (dual && !secondHalf) {
            BaseTask roleSwitch = new RoleSwitchStep(session);
            roleSwitch.setWaitForDisconnect(true);
            list.add(roleSwitch);
            run(list, steps, this::onRoleSwitched);
        } else {
            run(list, steps, this::onTransferCompleted);
        }
    }

    private void onRoleSwitched() {
        // Clearing transferring keeps the coming drop from being reported as an error;
        // reconnecting makes onLinkDropped reopen the link.
        transferring = false;
        reconnecting = true;
    }

    private void onTransferCompleted() {
        transferring = false;
        FotaExListenerMgr.getInstance().notifyTransferCompleted();
        PingTwsStage.resetSequence();
        // Restarts the ping sequence, then schedules the first tick 9 s from now and one every 9 s
        // after.
        pingTimer = worker.scheduleAtFixedRate(this::ping, PING_PERIOD_MS, PING_PERIOD_MS, TimeUnit.MILLISECONDS);
    }

    private void onCommitted() {
        transferring = false;
        // The busy flag of Command is cleared and the images closed before any listener hears of
        // the finish.
        Command.setBusy(false);
        closeImages();
        FotaExListenerMgr.getInstance().notifyPrepared();
        FotaExListenerMgr.getInstance().notifyFinished();
        FotaListenerMgr.getInstance().notifyComplete();
    }

    /**
     * The link is back: after a role switch the other earbud's half begins, or the transfer that
     * waited for the link starts.
     */
    private void onLinkReady() {
        attachHost();
        if (reconnecting) {
            reconnecting = false;
            // Flipping agentRight moves side(false) to the other earbud, so its image and the
            // partition read in the first half are used without a new query.
            secondHalf = true;
            session.setAgentRight(!agentRight);
            FotaListenerMgr.getInstance().notifyReset();
            FotaExListenerMgr.getInstance().notifyStageChanged(0);
            beginTransfer();
        } else if (startPending) {
            startPending = false;
            readChannel();
        }
    }

    private void onLinkDropped() {
        stopPing();
        // The reply of a role switch or commit may come after the drop, or not at all.
        if (current != null && current.isWaitForDisconnect()) {
            stopTimeout();
            complete(current);
        }
        // Order matters: completing a role switch above runs onRoleSwitched, which sets
        // reconnecting, so the link is reopened instead of the drop being reported.
        if (reconnecting) {
            attachHost().reopen();
            return;
        }
        // current or transferring means a run was still going, so its resources are released and
        // the drop is reported to both listener sets.
        if (current != null || transferring) {
            stopAll();
            Command.setBusy(false);
            closeImages();
            FotaListenerMgr.getInstance().notifyAbnormalDisconnect();
            FotaExListenerMgr.getInstance().notifyErrorCode(FotaStatus2.ABNORMALLY_DISCONNECTED);
        }
    }

    private void run(List<BaseTask> list, int steps, Runnable done) {
        stopTimeout();
        tasks.clear();
        tasks.addAll(list);
        whenDone = done;
        progressSteps = steps;
        progressDone = 0;
        next();
    }

    private void next() {
        current = tasks.poll();
        if (current == null) {
            Runnable done = whenDone;
            // Cleared before running, since done may start a new run that sets its own callback;
            // readChannel's beginTransfer does exactly that.
            whenDone = null;
            if (done != null) {
                done.run();
            }
            return;
        }
        FotaListenerMgr.getInstance().notifyMessage("Started: " + current.getName());
        if (current.isWaitForDisconnect()) {
            // A fresh latch before the commands go out, so a drop from this point on counts for
            // this task and none from earlier does.
            linkDown = new CountDownLatch(1);
        }
        current.sendRequest();
        for (Command command; (command = current.pollCommand()) != null; ) {
            send(command);
        }
        current.addAttempt();
        startTimeout(current);
    }

    private void send(Command command) {
        // Marked Sent even when the host refuses it; the logged failure is left to the timeout and
        // resend.
        command.setStatus(CommandStatus.Sent);
        AbstractHost link = attachHost();
        if (link == null || !link.sendPacket(command.getPacket())) {
            logger.e(TAG, "error = not sent: " + command.toHexString());
        }
    }

    private void handlePacket(byte[] data) {
        // Bytes up to index 6, the status, are read below, so shorter frames are dropped.
        if (data.length < 7) {
            return;
        }
        int id = HexUtil.bytesToUnsignedShort(data[5], data[4]);
        // The 15-byte minimum leaves the 8 relay bytes plus the 7 bytes the inner frame needs,
        // like the check above.
        if (id == 0x0D01 && data[1] == 0x5D && data.length >= 15) {
            // The partner's reply through the relay: its own frame from byte 8.
            data = PacketParser.getPayload(data);
            id = HexUtil.bytesToUnsignedShort(data[5], data[4]);
        }
        byte type = data[1];
        // Ping replies are handled first and leave the current task's timeout running.
        if (ping != null && ping.isExpectedResp(id, type)) {
            ping.onResponse(id, data, data[6], data.length);
            return;
        }
        BaseTask task = current;
        if (task == null || !task.isExpectedResp(id, type)) {
            return;
        }
        // The timeout stops on any expected reply; the branches below either finish the task,
        // resend, or start a new timeout.
        stopTimeout();
        task.onResponse(id, data, data[6], data.length);
        // The reply may end the update (finishStage), so each step checks the task still runs.
        if (task == current) {
            task.isRespStatusSuccess();
        }
        if (task != current) {
            return;
        }
        if (task.isFailed()) {
            fail(task.getStage(), errorOf(task, FotaStatus2.ERROR_STATUS));
        } else if (task.isCompleted()) {
            // A task that waits for the drop but completes while linkDown is still up fails;
            // completions for such tasks otherwise come from onLinkDropped.
            if (task.isWaitForDisconnect() && linkDown.getCount() > 0) {
                fail(task.getStage(), errorOf(task, FotaStatus2.ERROR_STATUS));
            } else {
                complete(task);
            }
        } else if (task.getCommands().stream().anyMatch(c -> c.getStatus() == CommandStatus.NotSend)) {
            resend(task, FotaStatus2.ERROR_STATUS);
        } else {
            // One of the task's commands answered (an erase or write block): the progress so far.
            if (progressDone < progressSteps) {
                long done = task.getCommands().stream().filter(c -> c.getStatus() == CommandStatus.Success).count();
                // Example: 7 steps, 4 done, 50 of 200 write blocks answered: (4 + 0.25) * 100 / 7
                // gives 60.
                notifyProgress((int) ((progressDone + (double) done / task.getCommands().size()) * 100 / progressSteps));
            }
            startTimeout(task);
        }
    }

    private void complete(BaseTask task) {
        // Tasks past progressSteps, such as the role switch, complete without moving progress.
        if (progressDone < progressSteps) {
            progressDone++;
            notifyProgress(progressDone * 100 / progressSteps);
        }
        next();
    }

    private void notifyProgress(int progress) {
        // The second half reports as the partner, and its progress starts again from 0 since run
        // resets progressDone.
        FotaExListenerMgr.getInstance().notifyProgress(secondHalf ? DeviceRole2.PARTNER : DeviceRole2.AGENT, progress);
    }

    private void resend(BaseTask task, FotaStatus2 error) {
        if (task.getAttempts() >= MAX_SENDS) {
            fail(task.getStage(), errorOf(task, error));
            return;
        }
        // Only commands that have not succeeded go out again.
        for (Command command : task.getCommands()) {
            if (command.getStatus() != CommandStatus.Success) {
                send(command);
            }
        }
        task.addAttempt();
        startTimeout(task);
    }

    private void onTimeout(BaseTask task) {
        // A timeout left from an earlier task is ignored.
        if (task != current) {
            return;
        }
        logger.d(TAG, "state = no reply: " + task.getName());
        if (task.isExpectsReply()) {
            resend(task, FotaStatus2.RESPONSE_TIMEOUT);
        } else {
            complete(task);
        }
    }

    private static FotaStatus2 errorOf(BaseTask task, FotaStatus2 otherwise) {
        return task.getError() != null ? task.getError() : otherwise;
    }

    /**
     * The Ex listeners get the stage and error as ordinals, the FotaListener set the values
     * themselves.
     */
    private void fail(AgentCommand stage, FotaStatus2 error) {
        logger.e(TAG, "error = " + stage + ": " + error);
        stopAll();
        Command.setBusy(false);
        closeImages();
        FotaListenerMgr.getInstance().notifyError(stage, error);
        FotaExListenerMgr.getInstance().notifyError(stage.ordinal(), error.ordinal());
    }

    private void stopAll() {
        stopTimeout();
        stopPing();
        tasks.clear();
        current = null;
        whenDone = null;
        // Resets the three flags, so a drop after this is not reported and no reconnect or pending
        // start continues.
        transferring = false;
        reconnecting = false;
        startPending = false;
    }

    private void startTimeout(BaseTask task) {
        stopTimeout();
        // Only one timeout exists at a time; each start cancels the previous one.
        timeout = worker.schedule(() -> onTimeout(task), task.getTimeoutMs(), TimeUnit.MILLISECONDS);
    }

    private void stopTimeout() {
        if (timeout != null) {
            timeout.cancel(false);
            timeout = null;
        }
    }

    /**
     * Each tick sends a ping; more than three ticks in a row without a reply end the update.
     */
    private void ping() {
        if (PingTwsStage.nextSequence() > MAX_MISSED_PINGS) {
            fail(AgentCommand.None, FotaStatus2.PING_FAIL);
            return;
        }
        // A new stage per tick, aimed at the partner for a dual update and at the agent otherwise.
        ping = new PingTwsStage(session, dual ? DeviceRole2.PARTNER.getId() : DeviceRole2.AGENT.getId());
        ping.sendRequest();
        for (Command command; (command = ping.pollCommand()) != null; ) {
            send(command);
        }
    }

    private void stopPing() {
        if (pingTimer != null) {
            pingTimer.cancel(false);
            pingTimer = null;
        }
        ping = null;
    }

    /**
     * Opens the image streams, reads the images and takes the integrity code of the agent's.
     */
    private boolean openImages() {
        // Closes streams from an earlier run first, so a restart does not leave them open.
        closeImages();
        if (rightPath == null && leftPath == null) {
            return false;
        }
        try {
            // One usable path, such as rightPath "a" with leftPath null or both "a", gives
            // images[0] and images[1] the same array; two different paths fill left, then right.
            if (rightPath == null || leftPath == null || rightPath.equals(leftPath)) {
                String path = rightPath != null ? rightPath : leftPath;
                binStream = new FileInputStream(path);
                images[0] = images[1] = Files.readAllBytes(Paths.get(path));
            } else {
                leftStream = new FileInputStream(leftPath);
                rightStream = new FileInputStream(rightPath);
                images[0] = Files.readAllBytes(Paths.get(leftPath));
                images[1] = Files.readAllBytes(Paths.get(rightPath));
            }
            integrityCode = checksum(images[side(false)]);
        } catch (IOException e) {
            logger.e(e);
            closeImages();
            return false;
        }
        return true;
    }

    /**
     * The low byte of the sum of the image's bytes.
     */
    private static byte checksum(byte[] image) {
        // Example: bytes FF and 02 sum to 257, whose low byte is 01.
        int sum = 0;
        for (byte b : image) {
            sum += b & 0xFF;
        }
        return (byte) sum;
    }

    /**
     * Where the agent's (or the partner's) image and partition are kept: 0 left, 1 right.
     */
    private int side(boolean partner) {
        // agentRight false: agent 0, partner 1; agentRight true: agent 1, partner 0.
        return partner != agentRight ? 1 : 0;
    }

    private void closeImages() {
        // Each stream is closed in its own try, so one failure does not leave the others open.
        for (InputStream stream : new InputStream[]{binStream, leftStream, rightStream}) {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
                logger.e(e);
            }
        }
        binStream = null;
        leftStream = null;
        rightStream = null;
    }

    /**
     * Tasks read images, partitions and the integrity code and report results through this object;
     * finishStage routes a task's own failure into fail.
     */
    private final FotaSession session = new FotaSession() {
        @Override
        public void finishStage(AgentCommand stage, FotaStatus2 error) {
            fail(stage, error);
        }

        @Override
        public void setModelName(String modelName) {
            FotaListenerMgr.getInstance().notifyText(modelName);
        }

        @Override
        public void onEvent(FotaEvent2 event) {
            FotaListenerMgr.getInstance().notifyResult(event);
        }

        @Override
        public boolean awaitDisconnected(int timeoutMs) {
            try {
                // Blocks until the current latch is counted down or timeoutMs passes; an interrupt
                // counts as not disconnected.
                return linkDown.await(timeoutMs, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                return false;
            }
        }

        @Override
        public byte getIntegrityCode() {
            return integrityCode;
        }

        @Override
        public void setAgentVersion(byte[] version) {
            FotaListenerMgr.getInstance().notifyResponse(DeviceRole2.AGENT.getId(), HexUtil.printableText(version));
        }

        @Override
        public void setPartnerVersion(byte[] version) {
            FotaListenerMgr.getInstance().notifyResponse(DeviceRole2.PARTNER.getId(), HexUtil.printableText(version));
        }

        @Override
        public void setAgentRight(boolean right) {
            agentRight = right;
            FotaListenerMgr.getInstance().notifyEnableChanged(right);
            FotaExListenerMgr.getInstance().notifyEnableChanged(right);
        }

        @Override
        public void setPartition(boolean partner, PartitionInfo partition) {
            partitions[side(partner)] = partition;
        }

        @Override
        public PartitionInfo getPartition(boolean partner) {
            return partitions[side(partner)];
        }

        @Override
        public byte[] getImage(boolean partner) {
            return images[side(partner)];
        }

        @Override
        public boolean isBackground() {
            return background;
        }

        @Override
        public InputStream getBinStream() {
            return binStream;
        }

        @Override
        public InputStream getLeftStream() {
            return leftStream;
        }

        @Override
        public InputStream getRightStream() {
            return rightStream;
        }

        @Override
        public int getSizeLimitA() {
            return partitions[0] == null ? 0 : HexUtil.bytesToIntLE(partitions[0].size);
        }

        @Override
        public int getSizeLimitB() {
            return partitions[1] == null ? 0 : HexUtil.bytesToIntLE(partitions[1].size);
        }

        @Override
        public boolean isLeftFirst() {
            // True when the agent is the left earbud.
            return !agentRight;
        }
    };

    private final HostDataListener dataListener = new HostDataListener() {
        @Override
        public boolean onHostPacketReceived(byte[] packet) {
            // Handed to the worker, so replies are handled in order with the rest of the state.
            worker.execute(() -> handlePacket(packet));
            return false;
        }

        @Override
        public void onHostScheduleTimeout(TxScheduler.TxData packet) {
        }
    };

    private final HostStateListener stateListener = new HostStateListener() {
        @Override
        public void onHostInitialized() {
            worker.execute(FotaAgent.this::onLinkReady);
        }

        @Override
        public void onHostWaitingConnectable() {
        }

        @Override
        public void onHostConnected() {
        }

        @Override
        public void onHostDisconnected() {
            // Counted down here on the host's thread, not through the worker, so awaitDisconnected
            // ends even if the worker is busy or is the one waiting.
            linkDown.countDown();
            worker.execute(FotaAgent.this::onLinkDropped);
        }

        @Override
        public void onHostError(int code) {
            logger.d(TAG, "function = onHostError(" + code + ")");
            worker.execute(() -> {
                // Only a pending connect or reconnect fails here; during a transfer the error is
                // left to the disconnect path.
                if (reconnecting || startPending) {
                    fail(AgentCommand.None, FotaStatus2.ABNORMALLY_DISCONNECTED);
                }
            });
        }
    };
}
