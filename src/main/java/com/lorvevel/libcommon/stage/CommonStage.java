package com.lorvevel.libcommon.stage;

import android.os.Handler;
import android.os.Looper;

import app.packet2.Command;
import app.packet2.CommandStatus;

import com.lorvevel.libcommon.LorvevelCommonListenerMgr;
import com.lorvevel.libcommon.LorvevelCommonMgr;
import com.lorvevel.liblogger.LorvevelLogger;

import lorvevel.host.TxScheduler.TxData;

import app.fota.util.HexUtil;
import app.link.PacketParser;

import tx.Priority;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/*
 * The stage core of every stack: libcommon's stages extend it directly, each MMI stack's stage
 * base through one thin base per naming dialect of its stages. A dialect base
 * - takes the stack's manager, which implements ILorvevelStageMgr, and the stack's base
 *   overrides getLockerKey with the key that manager cancels;
 * - declares its names as fields: its queue, map and logger fields are set to mCmdPacketQueue,
 *   mCmdPacketMap and gLogger, its name field to TAG;
 * - overrides genRacePackets: super, its build hook, then copies each of its id, response-type,
 *   relay-id and relay-type fields that is set (non-zero) into mRaceId, mRaceRespType,
 *   mRelayRaceId, mRelayRaceRespType, its relay flag into mIsRelay, a changed name into TAG;
 * - overrides parsePayloadAndCheckCompeted: sets its status field to mStatusCode, calls super and
 *   its reply hook, and copies the status field back into mStatusCode if the hook changed it;
 * - wraps a relayed command as new DataPacket(partner header, command).
 * Where one base class serves several dialects (app.mmi2.BaseStage: A, B, C), the dialect bases
 * are chained and each declares only the names the bases above it lack (app.mmi2.StageDialectA).
 */

/**
 * Base stage for one request/response exchange: subclasses fill the queue in genRacePackets, the
 * host pulls raw bytes through getData, and handleResp filters replies by mRaceId and
 * mRaceRespType.
 */
public class CommonStage implements ILorvevelCommonStage, TxData {

    protected static byte[] gAncCalibrationResult;

    protected static boolean gIsAgentRight;

    protected static boolean gIsAncCalibrating = false;


    protected String TAG = "LorvevelCommonStage";

    public LorvevelLogger gLogger = LorvevelLogger.getInstance();
    public LorvevelCommonListenerMgr gLorvevelCommonListenerMgr = LorvevelCommonListenerMgr.getInstance();
    /**
     * store child task for host
     */
    protected Queue<Command> mCmdPacketQueue;
    /**
     * Keyed by command key; isCompleted and isRetryUpToLimit walk this map, not the queue, so a
     * command polled out of the queue is still tracked here.
     */
    protected Map<String, Command> mCmdPacketMap;

    private boolean mIsStopped = false;
    // store error status for final result
    protected volatile boolean mIsRespSuccess;
    protected boolean mIsErrorOccurred = false;

    /**
     * control retry flow
     */
    protected boolean mFlagStopWhenFail = false;
    protected int mMaxRetry = 2;
    protected int mRetryCount = 0;

    protected byte mStatusCode = -1;

    // race id and response type expected in responses
    protected int mRaceId = 0;
    protected byte mRaceRespType = 0x5B;
    private int mInitQueueSize = 0;
    private int mCompletedTaskCount = 0;

    // failed reason for upper usage!!!
    protected String mStrErrorReason = "Unknown";

    // priority for tx schedule
    protected Priority mTxSchedulePriority = Priority.High;

    /**
     * send response status (can't transmit next race)
     */
    private boolean mIsWaitingResp = false;
    protected ILorvevelStageMgr mCommonMgr;
    protected boolean mIsRelay = false;
    protected int mRelayRaceId = 0xD01;
    protected byte mRelayRaceRespType = 0x5D;
    /**
     * Static, so changing it through setPrePollSize affects every stage, including ones already
     * running.
     */
    private static int PRE_POLL_SIZE = 4;
    private static int DELAY_POLL_TIME = 0;

    public CommonStage(ILorvevelStageMgr commonMgr) {
        this.mCommonMgr = commonMgr;
        mCmdPacketQueue = new ConcurrentLinkedQueue<>();
        mCmdPacketMap = new LinkedHashMap<>();
        mRaceRespType = 0x5B;
        TAG = this.getClass().getSimpleName();

    }

    public static int getDelayPollTime() {
        return DELAY_POLL_TIME;
    }

    public static int getPrePollSize() {
        return PRE_POLL_SIZE;
    }

    private void poolCmdToSend() {
        mCommonMgr.getHost().addTxData(this);
    }

    public static void setDelayPollTime(int DELAY_POLL_TIME) {
        CommonStage.DELAY_POLL_TIME = DELAY_POLL_TIME;
    }

    public static void setPrePollSize(int PRE_POLL_SIZE) {
        CommonStage.PRE_POLL_SIZE = PRE_POLL_SIZE;
    }

    /**
     * Retries the stage; regenerates the packets when the queue is empty.
     * return false when exceed max retry count
     */
    @Override
    public boolean doRetry() {
        // mRetryCount is incremented even when the limit is passed, so with mMaxRetry 2 the third
        // call returns false and every later call does too.
        if (++mRetryCount <= mMaxRetry){
            if (isCmdQueueEmpty()) {
                genRacePackets();
            }

            this.gLogger.d(TAG,"start to retry");
            // The poll is posted to the main looper instead of being called directly, so it runs
            // after this method has returned to its caller.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    pollCmdQueue();
                }
            });
            return true;
        }
        return false;
    }

    protected void genRacePackets() {
        // create an command packet and put into queue, will send to remote when poll called
    }

    protected void placeCmd(Command cmd, String key) {
    }

    protected void placeCmd(Command cmd) {
    }

    protected Command genReadNvKeyPacket(byte[] nvKey) {
        // Sets mRaceId as a side effect, so the stage only accepts responses for the command
        // generated last.
        mRaceId = 2560;
        mRaceRespType = 0x5B;
        Command cmd = new Command((byte) 0x0, (byte) 0x5A, mRaceId);
        // length of read buffer = 1000
        byte[] packetLength = HexUtil.shortToBytesLE((short) 1000);
        byte[] data = {
                nvKey[0],
                nvKey[1],
                packetLength[0],
                packetLength[1]
        };
        cmd.setPayload(data);
        return cmd;
    }

    /**
     * Same layout as genReadNvKeyPacket; only the race id differs.
     */
    protected Command genReadNvKeyPacketWithReturnNvID(byte[] nvKey) {
        mRaceId = 2572;
        mRaceRespType = 0x5B;
        Command cmd = new Command((byte) 0x0, (byte) 0x5A, mRaceId);
        // length of read buffer = 1000
        byte[] packetLength = HexUtil.shortToBytesLE((short) 1000);
        byte[] data = {
                nvKey[0],
                nvKey[1],
                packetLength[0],
                packetLength[1]
        };
        cmd.setPayload(data);
        return cmd;
    }

    @Override
    public int getCompletedTaskCount() {
        return mCompletedTaskCount;
    }

    @Override
    public byte[] getData() {
        this.gLogger.d(TAG, "getData()");
        // Each call removes one command; a null return means the queue was already drained, for
        // example by extra pre-poll registrations.
        Command cmd = mCmdPacketQueue.poll();
        if (cmd != null) {
            if (cmd.isNeedResp()) {
                // Only commands that expect a response block the next send and start the response
                // timer.
                mIsWaitingResp = true;
                mCommonMgr.startRspTimer();
            }
            return cmd.getRaw();
        } else {
            this.gLogger.d(TAG,"getData(): cmd is null");
            return null;
        }

    }

    @Override
    public String getErrorReason() {
        return mStrErrorReason;
    }

    @Override
    public String getLockerKey() {
        return "LorvevelCommon";
    }

    @Override
    public Priority getPriority() {
        return mTxSchedulePriority;
    }

    @Override
    public byte getRespType() {
        return mRaceRespType;
    }

    @Override
    public String getSimpleName() {
        return TAG;
    }

    @Override
    public byte getStatus() {
        return mStatusCode;
    }

    @Override
    public int getTotalTaskCount() {
        return mInitQueueSize;
    }

    @Override
    public void handleResp(int raceId, byte[] payload, int raceType) {
        this.gLogger.d(TAG, "Rx packet: " + HexUtil.toHexString(payload));
        // Responses for other commands are dropped here, before mIsRespSuccess is reset.
        if (raceId != mRaceId || raceType != mRaceRespType) {
            return;
        }

        mIsRespSuccess = false;
        byte status = 0;
        if (mIsRelay) {
            payload = PacketParser.getPayload(payload);
            raceType = PacketParser.getCommand(payload);
            // In relay mode the outer id and type are replaced by the ones parsed from the inner
            // packet.
            raceId = PacketParser.getPayloadLength(payload);
            if (raceType != mRelayRaceRespType || raceId != mRelayRaceId) {
                return;
            }
            status = PacketParser.getResultByte(raceId, payload);
        } else {
            // race ids 2304 and 2305 carry the status byte at offset 8; a shorter reply carries it at 6
            status = (raceId == 2304 || raceId == 2305) && payload.length > 8 ? payload[8] : payload[6];
        }

        mIsWaitingResp = false;
        mStatusCode = status;

        // Subclasses may overwrite mStatusCode here; the success check below reads the value after
        // the override.
        parsePayloadAndCheckCompeted(raceId, payload, status, raceType);

        if (mStatusCode == 0x0) {
            mIsRespSuccess = true;
            mCompletedTaskCount += 1;
        } else {
            mIsRespSuccess = false;
        }

        this.gLogger.d(TAG,"mStatusCode =" + mStatusCode);
        this.gLogger.d(TAG,"mIsRespSuccess =" + mIsRespSuccess);
    }

    @Override
    public boolean isCmdQueueEmpty() {
        return mCmdPacketQueue.isEmpty();
    }

    @Override
    public boolean isCompleted() {
        // An empty map counts as completed.
        for (Command cmd : mCmdPacketMap.values()) {
            if (cmd.getStatus() != CommandStatus.Success) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isErrorOccurred() {
        return mIsErrorOccurred;
    }

    @Override
    public boolean isExpectedResp(int raceId, int raceType, byte[] payload) {
        try {
            if (mIsRelay) {
                // Shorter relay payloads are rejected before parsing; any parse exception also
                // yields false.
                if (payload.length < 9) {
                    return false;
                }

                payload = PacketParser.getPayload(payload);
                raceType = PacketParser.getCommand(payload);
                raceId = PacketParser.getPayloadLength(payload);
                return raceType == mRelayRaceRespType
                        && raceId == mRelayRaceId;
            } else
                return (raceType == mRaceRespType) && (raceId == mRaceId);
        } catch (Exception e) {
            this.gLogger.e(TAG,e.getMessage());
            return false;
        }
    }

    @Override
    public boolean isRespStatusSuccess() {
        return mIsRespSuccess;
    }

    @Override
    public boolean isRetryUpToLimit() {
        // clean queue and find cmd to send
        boolean isRetryUpToLimit = false;
        boolean isRetryOK = true;

        // The queue is rebuilt from the map: only NotSend commands are queued again, each with its
        // retry count raised.
        mCmdPacketQueue.clear();

        // find cmd to retry
        for (Command cmd : mCmdPacketMap.values()) {
            if (cmd.isRetryUpToLimit()) {
                isRetryUpToLimit = true;
                isRetryOK = false;
                String cmdKey = cmd.getCmdKey();
                this.gLogger.d(TAG, "retry reach upper limit: " + cmdKey);
                // Stops at the first command at its limit, so commands later in the map are not
                // queued again.
                break;
            }

            if (cmd.getStatus() == CommandStatus.NotSend) {
                cmd.increaseRetryCount();
                mCmdPacketQueue.offer(cmd);
            }

        }
        return !isRetryOK || isRetryUpToLimit;
    }

    @Override
    public boolean isStopWhenFail() {
        return mFlagStopWhenFail;
    }

    @Override
    public boolean isStopped() {
        return mIsStopped;
    }

    @Override
    public boolean isWaitingResp() {
        return mIsWaitingResp;
    }

    protected void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int raceType) {
    }

    @Override
    public void pollCmdQueue() {
        this.gLogger.d(TAG," pollCmdQueue mCmdPacketQueue.size() = " + mCmdPacketQueue.size());
        if (mCmdPacketQueue.size() == 0)
            return;
        int delayPollTime = getDelayPollTime();
        if (delayPollTime > 0) {
            try {
                // Blocks the calling thread for the configured delay; 0 or less skips the wait.
                Thread.sleep(delayPollTime);
            } catch (Exception e) {
                this.gLogger.e(e);
            }

        }
        poolCmdToSend();
    }

    @Override
    public void prePoolCmdQueue() {
        if (mCmdPacketQueue.size() == 0)
            return;
        // With two or more queued commands the stage is registered PRE_POLL_SIZE times regardless
        // of queue size; with one it is registered once.
        if (mCmdPacketQueue.size() >= 2) {
            this.gLogger.d(TAG, " PrePollSize = " + getPrePollSize());
            for (int i = 0; i < getPrePollSize(); ++i)
                poolCmdToSend();
        } else {
            poolCmdToSend();
        }
    }

    @Override
    public void start() {
        if (mIsStopped) {
            this.gLogger.d(TAG, "mIsStopped = true");
            return;
        }
        genRacePackets();
        // Captured right after generation and used as the total task count for progress.
        mInitQueueSize = mCmdPacketQueue.size();
        this.gLogger.d(TAG,"mInitQueueSize: " + mInitQueueSize);
        prePoolCmdQueue();
    }

    @Override
    public void stop() {
        if (mCmdPacketQueue != null) {
            mCmdPacketQueue.clear();
        }
        mIsStopped = true;
    }
}
