package app.fota;

import com.lorvevel.liblogger.LorvevelLogger;

import app.fota.util.BlankCheck;
import app.fota.util.HexUtil;
import app.fota.util.Sha256Util;
import app.link.CommandHeader;
import app.link.PacketParser;
import app.packet.ExtendedPacket;
import app.packet.Packet;
import lorvevel.host.TxScheduler;
import tx.Priority;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * One step of a RACE FOTA run. A stage queues its packets in sendRequest, sends them through the
 * host's scheduler and reads the device's replies in handleResponse; RaceFotaManager runs the
 * stages one after another.
 * <p>
 * The image is held in 4 KiB blocks, shared by the stages of one run: GetEraseStatusStage reads
 * the single image into blocks, PartitionEraseStatusStage the two TWS images into leftBlocks and
 * rightBlocks, and the compare, erase and write stages work on those maps.
 * </p>
 */
public abstract class FotaStage implements StageSkip, TxScheduler.TxData {
    /**
     * Bytes covered by one erase-status query. A multiple of eight 4 KiB blocks, so the bitmaps
     * of successive replies join on byte boundaries.
     */
    public static final int ERASE_BLOCK_SIZE = 0x10000;
    /** The size slot of a side that has a block to erase: one 4 KiB block */
    protected static final byte[] NO_ADDRESS = HexUtil.intToBytesLE(0x1000);

    public static LinkedHashMap<String, Block> blocks = new LinkedHashMap<>();
    public static LinkedHashMap<String, Block> leftBlocks = new LinkedHashMap<>();
    public static LinkedHashMap<String, Block> rightBlocks = new LinkedHashMap<>();

    /** Erase commands, write batches and relayed write batches of the run, for progress */
    public static int eraseCount;
    public static int writeCount;
    public static int programDiffCount;

    /** 256-byte pages per write command, set from the configs' stageSetting */
    public static int batchSize = 16;
    /** Bytes of image hashed together in one compare request (partial read length) */
    public static int blockGroupBytes = 512 * 1024;
    /** Gap in ms between the packets of one group in long packet mode */
    public static int transmitInterval;
    /** The configs' stageOption; no stage reads it */
    public static int sharedOption;

    protected static int blockCount;
    protected static int statusPacketCount;
    protected static int leftBlockCount;
    protected static int rightBlockCount;
    protected static int leftBatchCount;
    protected static int rightBatchCount;

    /** Destination of relayed packets: the partner */
    protected static CommandHeader partnerHeader = new CommandHeader();

    static {
        partnerHeader.first = 0x05;
    }

    protected RaceFotaManager manager;
    protected LorvevelLogger logger = LorvevelLogger.getInstance();
    protected int raceId;
    /** The race type of the replies this stage reads */
    protected byte raceType = 0x5B;
    protected String stageName = getClass().getSimpleName();
    protected Queue<Packet> packetQueue = new ConcurrentLinkedQueue<>();
    /** Every packet of the stage, by the key its reply is matched with */
    protected Map<String, Packet> packetMap = new LinkedHashMap<>();
    /** The same logger, queue and map under the names some stages use */
    protected LorvevelLogger FotaLog = logger;
    protected Queue<Packet> commandQueue = packetQueue;
    protected Map<String, Packet> pendingPackets = packetMap;
    protected Map<String, Packet> packetsByKey = packetMap;

    protected boolean errorOccurred;
    protected FotaStatus2 errorStatus = FotaStatus2.ERROR_STATUS;
    protected SkipType skipResult = SkipType.None;
    /** Replies counted by the stage, against totalTaskCount packets queued at start */
    protected int progress;
    protected int totalTaskCount;
    /** In long packet mode the stage sends its packets in groups and waits for all their replies */
    protected boolean awaitAllResponses;
    /** Packets go to the partner inside a relay command; its replies carry the partner's reply */
    protected boolean sendToPartner;
    protected int partnerCommandId;
    protected byte partnerRaceType = 0x5B;

    private final HashMap<SkipType, LinkedList<FotaStage>> skipStages = new HashMap<>();
    private byte respStatus = (byte) 0xFF;
    private boolean stopped;

    public FotaStage(RaceFotaManager manager) {
        this.manager = manager;
    }

    public static void setTransmitInterval(int interval) {
        transmitInterval = interval;
    }

    public static void setStageSetting(int pagesPerWrite) {
        batchSize = pagesPerWrite;
    }

    public static void setMode(int groupBytes) {
        blockGroupBytes = groupBytes;
    }

    /** Queues the stage's packets in packetQueue and packetMap */
    public abstract void sendRequest();

    /**
     * Reads one reply of this stage; status is its byte 6.
     *
     * @return false when the stage did not take the reply: a repeat, another kind, or a failed
     *         status the stage leaves to the base (which ends the stage with errorStatus)
     */
    public abstract boolean handleResponse(int raceId, byte[] data, byte status, int raceType);

    /** A line for the log about one reply */
    public String describeResponse(int raceId, byte[] data, int raceType) {
        return "rsp = " + stageName + ", race_id = 0x" + HexUtil.shortToHex((short) raceId)
                + ", race_type = 0x" + HexUtil.toHexByte((byte) raceType) + ", data = " + HexUtil.toHexString(data);
    }

    @Override
    public void start() {
        if (stopped) {
            return;
        }
        logger.d(stageName, "function = start()");
        sendRequest();
        totalTaskCount = packetQueue.size();
        pollCmdQueue();
    }

    @Override
    public void stop() {
        stopped = true;
        packetQueue.clear();
    }

    @Override
    public boolean isStopped() {
        return stopped;
    }

    @Override
    public boolean isExpectedResp(int raceId, byte raceType) {
        return this.raceId == raceId && this.raceType == raceType;
    }

    @Override
    public boolean handleResp(int raceId, byte[] data, byte raceType) {
        if (sendToPartner) {
            // The relay reply carries the partner's own reply from byte 8.
            data = PacketParser.getPayload(data);
            if (data.length < 7 || PacketParser.getCommand(data) != partnerRaceType
                    || PacketParser.getPayloadLength(data) != partnerCommandId) {
                return false;
            }
            raceId = partnerCommandId;
            raceType = partnerRaceType;
        }
        respStatus = data[6];
        logger.d(stageName, describeResponse(raceId, data, raceType));
        if (handleResponse(raceId, data, respStatus, raceType)) {
            return true;
        }
        if (respStatus != 0) {
            // A failed status the stage did not take ends the stage.
            errorOccurred = true;
            return true;
        }
        return false;
    }

    @Override
    public boolean isRespStatusSuccess() {
        return respStatus == 0;
    }

    /** True once every packet of the stage has its reply */
    @Override
    public boolean isCompleted() {
        for (Packet packet : packetMap.values()) {
            if (!packet.isComplete()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isErrorOccurred() {
        return errorOccurred;
    }

    @Override
    public FotaStatus2 getStatus() {
        return errorStatus;
    }

    @Override
    public int getCompletedTaskCount() {
        return progress;
    }

    @Override
    public int getTotalTaskCount() {
        return totalTaskCount;
    }

    @Override
    public SkipType getSkipType() {
        return skipResult;
    }

    @Override
    public LinkedList<FotaStage> getSkipStages(SkipType skipType) {
        return skipStages.get(skipType);
    }

    /** Lists a stage the manager drops when this one finishes with skipType */
    public void addSkipStage(SkipType skipType, FotaStage stage) {
        LinkedList<FotaStage> stages = skipStages.get(skipType);
        if (stages == null) {
            stages = new LinkedList<>();
            skipStages.put(skipType, stages);
        }
        stages.add(stage);
    }

    public void setSkipStage(SkipType skipType, FotaStage stage) {
        addSkipStage(skipType, stage);
    }

    /** True when a packet still waiting for its reply has been sent Packet.isMaxAttempts times */
    @Override
    public boolean isRetryUpToLimit() {
        for (Packet packet : packetMap.values()) {
            if (!packet.isComplete() && packet.isMaxAttempts()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void prePoolCmdQueue() {
        packetQueue.clear();
        for (Packet packet : packetMap.values()) {
            if (!packet.isComplete()) {
                packetQueue.offer(packet);
            }
        }
        logger.d(stageName, "state = retry " + packetQueue.size() + " packets");
        pollCmdQueue();
    }

    @Override
    public void pollCmdQueue() {
        boolean grouped = awaitAllResponses && manager.isLongPacketMode();
        int count = grouped ? manager.getPacketCmdCount() - getWaitingRespCount() : 1;
        for (int i = 0; i < Math.max(count, 1) && !packetQueue.isEmpty(); i++) {
            if (i > 0 && transmitInterval > 0) {
                try {
                    Thread.sleep(transmitInterval);
                } catch (InterruptedException e) {
                    logger.e(e);
                }
            }
            manager.getTransport().scheduleCommand(this);
        }
        if (grouped) {
            manager.startLongPacketTimer();
        }
    }

    @Override
    public boolean isCmdQueueEmpty() {
        return packetQueue.isEmpty();
    }

    /** Packets sent whose reply has not come yet */
    @Override
    public int getWaitingRespCount() {
        int count = 0;
        for (Packet packet : packetMap.values()) {
            if (packet.getAttempts() > 0 && !packet.isComplete()) {
                count++;
            }
        }
        return count;
    }

    @Override
    public byte getRespType() {
        return raceType;
    }

    @Override
    public int getRespTimeout() {
        return 15000;
    }

    @Override
    public int getRaceId() {
        return raceId;
    }

    @Override
    public String getLockerKey() {
        return "LorvevelFOTA";
    }

    @Override
    public Priority getPriority() {
        return Priority.High;
    }

    /** The next queued packet as sent on the link; the scheduler calls it once per submit */
    @Override
    public byte[] getData() {
        Packet packet = packetQueue.poll();
        if (packet == null) {
            return null;
        }
        packet.incrementAttempts();
        if (sendToPartner) {
            packet = new ExtendedPacket(partnerHeader, packet);
        }
        return packet.buildDefaultPacket();
    }

    /**
     * One 4 KiB block of an image at its flash address. present: the block must be erased and
     * written; it starts as "not blank" and the compare clears it when the device already holds
     * the same bytes. erased: the device reports the block erased.
     */
    public static class Block {
        public byte[] address;
        public byte[] key;
        public byte[] data;
        public int length;
        public int size;
        public byte[] hash;
        public boolean padding;
        public boolean present;
        public boolean erased;

        public Block(byte[] address, byte[] data, int length) {
            this.address = address;
            this.key = address;
            // The callers read the whole image through one buffer, so the block keeps a copy.
            this.data = Arrays.copyOf(data, length);
            this.length = length;
            this.size = length;
            this.hash = Sha256Util.sha256(this.data);
            this.padding = BlankCheck.isBlank(this.data);
            this.present = !padding;
        }
    }
}
