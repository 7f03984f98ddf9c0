package app.fota4;

import android.util.Log;

import com.lorvevel.liblogger.LorvevelLogger;

import app.packet2.Command;
import app.packet2.CommandStatus;

import app.fota.util.HexUtil;
import app.fota.util.Sha256Util;

import app.fota3.AgentCommand;
import app.fota3.FotaStatus2;
import app.fota3.FotaStatusText;
import app.role.DeviceRole2;

import lorvevel.host.TxScheduler;

import app.link.DataPacket;
import app.link.PacketParser;

import model.PartitionInfo;

import tx.Priority;

import fota.FotaListenerManager;
import fota.FotaManager;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * FotaStage: base class for one FOTA stage.
 * <p>
 * Holds the stage's command queue and command map, hands queued commands to the
 * scheduler and matches received responses against them. Subclasses fill the
 * queue in {@link #initCommands()}.
 * </p>
 *
 * @see FotaStageContract
 * @see FotaManager
 * @see TxScheduler.TxData
 */
public class FotaStage implements FotaStageContract, TxScheduler.TxData {

    /**
     * Static, so the count is shared by every stage instance.
     */
    private static int pollCount = 0;

    /**
     * Sent command count (gSentCmdCount)
     */
    public static int sentCmdCount = 0;

    public class PacketBuffer {
        public byte[] header;
        public byte[] payload;
        public int payloadSize;
        public boolean completed;
        public boolean ready;
        public byte[] checksum;

        public PacketBuffer(byte[] hdr, byte[] payload, int payloadSize) {
            // Sizes above 4096 return before any field is set, leaving header, payload and
            // checksum null and ready and completed false.
            if (payloadSize > 4096) return;

            this.header = new byte[4]; // Header is always 4 bytes
            this.payload = new byte[payloadSize];
            this.payloadSize = payloadSize;
            this.ready = true;
            this.completed = false;

            // Copies exactly 4 bytes, so a non-null hdr must be at least 4 bytes long.
            if (hdr != null) System.arraycopy(hdr, 0, this.header, 0, 4);
            if (payload != null) {
                // The payload must hold at least payloadSize bytes. The checksum is computed only
                // when a payload is supplied and stays null otherwise.
                System.arraycopy(payload, 0, this.payload, 0, payloadSize);
                this.checksum = Sha256Util.sha256(this.payload);
            }
        }
    }

    /**
     * Upper bound on how many commands prePoolCmdQueue keeps handed out at once.
     */
    private static int maxPollCount = 4;  // Default maximum number of packets to send in a single poll cycle

    public static int getPollCount() {
        return pollCount;
    }

    public static int getMaxPollCount() {
        return maxPollCount;
    }

    public static void setPollCount(int count) {
        pollCount = count;
    }

    public static void setMaxPollCount(int count) {
        maxPollCount = count;
    }

    protected static final byte[] header = { (byte) 0x00, (byte) 0x10, (byte) 0x00, (byte) 0x00 };

    public static LinkedList<PacketBuffer> packetBuffers;
    public static LinkedHashMap<String, PacketBuffer> pendingBuffers = null;
    public static LinkedHashMap<String, PacketBuffer> completedBuffers = null;
    protected static PartitionInfo[] fotaTasks = null;
    public static boolean fotaRunning = false;
    public static boolean active = false;
    public static int[] cmdCounts = { 0, 0 };
    public static int[] ackCounts = { 0, 0 };
    public static int[] retryCounts = { 0, 0 };
    public static int[] errorCounts = { 0, 0 };

    protected String tag = "FotaStage";
    protected LorvevelLogger logger = LorvevelLogger.getInstance();
    protected FotaListenerManager deviceLink = FotaListenerManager.getInstance();

    protected long startTime;
    protected Priority priority = Priority.Low;
    private boolean stopped = false;
    protected FotaManager scheduler;
    protected Queue<Command> cmdQueue;
    protected Map<String, Command> cmdMap;

    /**
     * Status byte of the last response.
     */
    protected byte respStatus = (byte) 0xFF;

    /**
     * Expected response command ID.
     */
    protected int expectedCmdId = 0;

    /**
     * Currently handled response type.
     */
    protected byte respType = (byte) 0x5B;

    /**
     * tracking (done / total).
     */
    protected int totalTaskCount = 0;
    protected int completedTaskCount = 0;

    /**
     * Skip type of this stage.
     */
    protected SkipType skipType = SkipType.None;
    /**
     * Stages grouped by skip type. A type gets a list only once something is added for it.
     */
    protected HashMap<SkipType, LinkedList<FotaStage>> commandsByType = new HashMap<>();

    /**
     * Error flag.
     */
    protected boolean errorOccurred = false;

    /**
     * Response type reported by this stage.
     */
    protected AgentCommand responseType = AgentCommand.Unknown;
    protected FotaStatus2 responseCode = FotaStatus2.RESPONSE_TIMEOUT;

    protected String cmdName = null;

    /**
     * Set once a command that expects a response has been handed out.
     */
    private boolean waitingResp = false;

    /**
     * Is current command mode relayed?.
     */
    protected boolean relayMode = false;
    protected int relayId = 0xD01;
    protected byte relayOpcode = (byte) 0x5D;

    protected int timeoutMs = 6000;

    public FotaStage(FotaManager scheduler) {
        this.scheduler = scheduler;
        // The queue is polled in getData, offered in isRetryUpToLimit and cleared in stop, so a
        // concurrent queue is used.
        this.cmdQueue = new ConcurrentLinkedQueue<>();
        this.cmdMap = new LinkedHashMap<>();

        this.respType = (byte) 0x5B;
        // The simple class name is also the key updateCommandState looks up in cmdMap, so
        // subclasses must store their command under this tag.
        tag = this.getClass().getSimpleName();
    }

    @Override
    public SkipType getSkipType() {
        Log.d(tag, "mSkipType:" + skipType.toString());
        return skipType;
    }

    @Override
    public FotaStatus2 getResponseCode() {
        return responseCode;
    }

    /**
     * Text describing the response code, built once and cached.
     *
     * @return Description of the response code
     */
    @Override
    public String getCommandName() {
        // Built once from the response code at the time of the first call. Later changes to
        // responseCode do not update the text.
        if (cmdName == null) {
            cmdName =  FotaStatusText.describe(responseCode);
        }
        return cmdName;
    }

    @Override
    public LinkedList<FotaStage> getCommandsByType(SkipType type) {
        // Returns null for a type that was never added.
        return commandsByType.get(type);
    }

    @Override
    public AgentCommand getResponseType() {
        return responseType;
    }

    /**
     * Add command.
     */
    public void addCommand(SkipType type, FotaStage fotaStage) {
        if (commandsByType.containsKey(type)) {
            commandsByType.get(type).add(fotaStage);
        } else {
            LinkedList<FotaStage> temp = new LinkedList<>();
            temp.add(fotaStage);
            commandsByType.put(type, temp);
        }
    }

    protected Command wrapCommand(Command command) {
        return new DataPacket(scheduler.getFotaCallback(), command);
    }

    /**
     * @return The number of tasks completed
     */
    @Override
    public int getCompletedTaskCount() {
        return completedTaskCount;
    }

    /**
     * Takes the next queued command and marks it as sent.
     *
     * @return Command data packet, or null if the queue is empty
     */
    @Override
    public byte[] getData() {
        logger.d(tag, "getData()");
        // Polling removes the command. A command that needs a response sets waitingResp and starts
        // the response timer; handleResp clears waitingResp once no sent command awaits a reply.
        final Command command = cmdQueue.poll();

        if (command != null) {
            command.setStatus(CommandStatus.Sent);
            if (command.needsResp()) {
                synchronized (this) {
                    waitingResp = true;
                }
                scheduler.startRspTimer(timeoutMs);
            }
            return command.getPacket();
        }
        return null;
    }

    /**
     * @return The locker key of this stage
     */
    @Override
    public String getLockerKey() {
        return "LorvevelFOTA";
    }

    /**
     * Task priority.
     *
     * @return Priority of this stage
     */
    @Override
    public Priority getPriority() {
        return priority;
    }

    /**
     * Returns the response type to be handled.
     *
     * @return Response type
     */
    @Override
    public byte getRespType() {
        return respType;
    }

    /**
     * Get total task count.
     *
     * @return total tasks number
     */
    @Override
    public int getTotalTaskCount() {
        return totalTaskCount;
    }

    /**
     * Initialize command queue and map. Subclasses provide the body.
     */
    public void initCommands() {
        throw null;
    }

    /**
     * handleResp
     *
     * @param cid     Command ID
     * @param payload Command payload
     * @param len     payload length
     * @return -4 if the response is not handled, otherwise the response status
     */
    @Override
    public byte handleResp(int cid, byte[] payload, int len) {
        // -4 is the "not handled" result that the other return paths reuse.
        if (cid != expectedCmdId) {
            return -4;  // Unhandled Command
        }

        logger.d(tag, "Rx packet: " + HexUtil.toHexString(payload));
        byte status;
        if (relayMode) {
            payload = PacketParser.getPayload(payload);
            len = PacketParser.getCommand(payload);
            cid = PacketParser.getPayloadLength(payload);
            if (len == relayOpcode && cid == relayId) {
                status = PacketParser.getStatusByte(payload);
            } else {
                return -4;  // Unhandled Command
            }
        } else {
            // In direct mode the status is byte 6, so the payload must be at least 7 bytes long.
            status = payload[6];
        }

        respStatus = status;

        // If the status check leaves the command as Sent, the response is reported as unhandled
        // and is not counted.
        if (resolveRespStatus(cid, payload, respStatus, len) == CommandStatus.Sent) {
            return -4;  // Unhandled Command (re-sent)
        }

        // Commands sent together are answered one by one, so the stage keeps waiting while any
        // of them has no reply yet.
        synchronized (this) {
            boolean replyDue = false;
            for (Command command : cmdMap.values()) {
                replyDue |= command.getStatus() == CommandStatus.Sent && command.needsResp();
            }
            waitingResp = replyDue;
        }

        // 0xD0, 0xD1 and 0 are the same status values that updateCommandState treats as Success.
        if (respStatus == (byte) 0xD0 || respStatus == (byte) 0xD1 || respStatus == 0) {
            completedTaskCount++;
        }

        return respStatus;
    }

    protected Command buildCommand(byte[] config) {
        Command command = new Command((byte) 0x5A, 0xA00);
        // 1000 as a little-endian short gives the bytes 0xE8, 0x03.
        final byte[] chunkSize = HexUtil.shortToBytesLE((short) 1000);
        // Needs at least 2 config bytes. The payload is config[0], config[1], then the chunk size.
        byte[] payload = new byte[]{ config[0], config[1], chunkSize[0], chunkSize[1] };
        command.setPayload(payload);
        return command;
    }

    @Override
    public boolean isCmdQueueEmpty() {
        return cmdQueue.isEmpty();
    }

    /**
     * Check whether every command of the stage has succeeded.
     *
     * @return true if all commands succeeded, false otherwise.
     */
    @Override
    public boolean isCompleted() {
        // An empty command map counts as completed and still logs the elapsed time.
        for (Command command : cmdMap.values()) {
            if (command.getStatus() != CommandStatus.Success) {
                return false;
            }
        }

        logElapsedTime();
        return true;
    }

    @Override
    public boolean isErrorOccurred() {
        return errorOccurred;
    }

    /**
     * Response filter.
     *
     * @param cmdId   Received command ID
     * @param resp    Received data package
     * @param payloadLen Payload length
     * @return true if the response received is expected for command sent by the stage,
     *         false otherwise.
     */
    @Override
    public boolean isExpectedResp(int cmdId, int payloadLen, byte[] resp) {
        if (relayMode) {
            logger.d(tag, "is relay");
            // Responses shorter than 9 bytes are rejected before any parsing.
            if (resp.length < 9) {
                return false;
            }

            int dpCmdId = PacketParser.getPayloadLength(resp);
            if ((dpCmdId) != 0xD01) {
                return false;
            }

            byte[] dp = PacketParser.getPayload(resp);
            int command = PacketParser.getCommand(dp);
            int id = PacketParser.getPayloadLength(dp);
            if (command == relayOpcode && id == relayId) {
                return true;
            }
        } else {
            // The first argument is matched against respType and the second against expectedCmdId.
            return cmdId == respType && payloadLen == expectedCmdId;
        }
        return false;
    }

    /**
     * If retry up to limit.
     *
     * @return true if retry up to limit, false otherwise.
     */
    @Override
    public boolean isRetryUpToLimit() {
        // The queue is rebuilt from cmdMap in insertion order. Returning early on a command at its
        // retry limit leaves only the commands already re-queued.
        cmdQueue.clear();

        for (Command command : cmdMap.values()) {
            if (command.isRetryLimitReached()) {
                logger.d(tag, "retry reach upper limit: " + command.getName());
                return true;
            }

            if (command.getStatus() != CommandStatus.Success) {
                // Only Sent or Error commands use up a retry and go back to NotSend. Other
                // unfinished commands are re-queued without touching their count.
                if (command.getStatus() == CommandStatus.Sent || command.getStatus() == CommandStatus.Error) {
                    logger.d(tag, "retry cmd: " + command.getName());
                    command.increaseRetryCount();
                    command.setStatus(CommandStatus.NotSend);
                }
                cmdQueue.offer(command);
            }
        }
        return false;
    }

    @Override
    public boolean isStopped() {
        return stopped;
    }

    @Override
    public boolean isWaitingResp() {
        return waitingResp;
    }

    /**
     * Log elapsed time.
     */
    protected void logElapsedTime() {
        logger.d(tag, "time elapsed: " + (System.currentTimeMillis() - startTime));
    }

    /**
     * Checks the received data (respData) and returns the command processing status (CommandStatus).
     *
     * @param id   The ID of the received response command.
     * @param msg  The data of the received response.
     * @param status The response status code.
     * @param payloadLen  length
     * @return The status of the command to process next.
     */
    public CommandStatus resolveRespStatus(int id, byte[] msg, byte status, int payloadLen) {
        logger.d(tag, "resp status: " + status);
        return updateCommandState(status);
    }

    /**
     * prePollMmiQueue.
     * Sends an initial batch of commands (up to mPrePollSize) depending on the number of queued commands.
     */
    @Override
    public void prePoolCmdQueue() {
        int cmdQueueSize = cmdQueue.size();

        if (cmdQueueSize != 0)
        {
            logger.d(tag, "cmdQueueSize = " + cmdQueueSize);
            // A single queued command is sent without checking sentCmdCount.
            if (cmdQueueSize < 2)
            {
                // Fewer than two commands in the command queue
                sendNextCmd();
            }
            else
            {
                // Two or more commands in the queue
                logger.d(tag, "PrePollSize = " + getMaxPollCount());
                logger.d(tag, "gSentCmdCount = " + sentCmdCount);

                // Example: with 6 queued, a maximum of 4 and 1 already sent, the loop sends 3
                // more, bringing the total to 4.
                int prePollNum = Math.min(cmdQueueSize, getMaxPollCount());
                // When the window is already full, only the default response timer is restarted.
                if (prePollNum <= sentCmdCount)
                {
                    // Already sent the required number of commands defined by prePollSize, no need to send more
                    scheduler.startDefaultRspTimer();
                }
                else
                {
                    for (int i = sentCmdCount; i < prePollNum; i++)
                    {
                        sendNextCmd();
                    }
                }
            }
        }
    }

    private void sendNextCmd()
    {
        // Hand this stage to the scheduler
        sentCmdCount++;
        logger.d(tag, "poolCmdToSend gSentCmdCount = " + sentCmdCount);
        logger.d(tag, "pollCmdQueue: sendToScheduler");
        scheduler.getHost().submit(this);
    }

    /**
     * Updates the stored command of this stage from the response status.
     *
     * @param status Command response status from command response
     * @return The new status of the command, or NotSend if there is none.
     */
    protected CommandStatus updateCommandState(byte status) {
        Command command;
        // Only the command stored under this stage's tag is updated. Any other key is ignored.
        if ((command = cmdMap.get(tag)) == null) {
            return CommandStatus.NotSend;
        }

        command.setStatus((status == (byte) 0xD0
                || status == (byte) 0xD1
                || status == 0)
                ? CommandStatus.Success : CommandStatus.Error);

        return command.getStatus();
    }

    @Override
    public void start() {
        // Once stop has been called this instance never starts again.
        if (stopped) {
            Log.d(tag, "mIsStopped == true");
            return;
        }

        // Start to init.
        startTime = System.currentTimeMillis();
        // Progress is reported for the earbud this stage talks to.
        scheduler.currentRole = relayMode ? DeviceRole2.PARTNER : DeviceRole2.AGENT;

        // Init command queue.
        this.initCommands();

        // Taken after initCommands and before anything is sent, so it is the full number of queued
        // commands.
        totalTaskCount = cmdQueue.size();
        Log.d(tag, "mInitQueueSize: " + totalTaskCount);

        // Send command.
        this.prePoolCmdQueue();
    }

    @Override
    public void stop() {
        // Only the queue is cleared. cmdMap and the command statuses are left as they are.
        if (cmdQueue != null) {
            cmdQueue.clear();
        }
        stopped = true;
    }
}
