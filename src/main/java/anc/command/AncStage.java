/*
 * Adapts the library's CommonStage to the ANC stage API. The constructor gives the core a stage
 * manager that forwards to AncManager. genRacePackets lets the subclass build its commands and
 * then copies the relay choice and the expected reply ids into the core's fields, which the core
 * uses to match replies. Replies come back through parsePayloadAndCheckCompeted: the core's own
 * handling runs first, then the subclass's onResponse.
 */
package anc.command;

import app.frame.AncParamSet;
import app.link.DataPacket;
import app.packet2.Command;

import com.lorvevel.libcommon.stage.CommonStage;
import com.lorvevel.libcommon.stage.ILorvevelStageMgr;
import com.lorvevel.liblogger.LorvevelLogger;

import lorvevel.anc.AncListenerManager;
import lorvevel.anc.AncManager;

import lorvevel.host.AbstractHost;

import java.util.Map;
import java.util.Queue;

/**
 * Base of the ANC stages: the CommonStage core under the names the ANC stages use, run by
 * AncManager under its locker key "LorvevelANC". cmdId and cmdType are the command and the reply
 * type it expects; queue and pending are the core's queue and map. A stage builds its commands in
 * buildCommand and reads each reply in onResponse; it is done when it sets finished or when all
 * its commands are marked Success. The status a reply carries is read where PacketParser says
 * (byte 8 for 0x0900/0x0901, else byte 6).
 * CoefRelayStage names the same things otherwise: stageName (tag), sendStage (buildCommand),
 * commandQueue and pendingCommands (queue, pending), prepareCommand (wraps a command for the
 * partner), needsRelay, and expectRespId/expectRespType, the relay reply that carries the reply
 * of cmdId/cmdType.
 */
public abstract class AncStage extends CommonStage implements MmiStage {
    protected AncManager manager;
    protected String tag;
    protected int cmdId;
    protected int cmdType;
    protected Queue<Command> queue;
    protected Map<String, Command> pending;
    protected AncListenerManager listenerManager = AncListenerManager.getInstance();
    protected StageLog logger = new StageLog();
    /**
     * Set by a subclass to end the stage early; isRespStatusSuccess then reports success even
     * while commands are still unanswered.
     */
    protected boolean finished;
    protected int resultCode;
    protected int coefIndex;
    /**
     * True when the agent takes the first (left) coefficients, that is when the agent is not the
     * right earbud (ConnectTask.agentIsRight).
     */
    protected boolean usePrimaryCoef = !ConnectTask.agentIsRight;
    protected boolean wrapped;
    protected String stageName;
    protected int expectRespId;
    protected int expectRespType;
    protected boolean needsRelay;
    protected AncParamSet coefProvider;
    protected Queue<Command> commandQueue;
    protected Map<String, Command> pendingCommands;

    /**
     * The stage manager is built before this.manager is set, because the super call runs before
     * any field can be assigned.
     */
    public AncStage(AncManager manager) {
        super(stageManager(manager));
        this.manager = manager;
        // Starts from the core's tag; genRacePackets swaps in stageName when a subclass set one.
        tag = TAG;
        // Both names point at the core's own queue and map, so a command offered under either name
        // is the one the core sends.
        queue = commandQueue = mCmdPacketQueue;
        pending = pendingCommands = mCmdPacketMap;
    }

    /**
     * Static because it is called inside the super(...) call. The anonymous class captures the
     * manager argument, so the core's host and response timer both come from AncManager.
     */
    private static ILorvevelStageMgr stageManager(final AncManager manager) {
        return new ILorvevelStageMgr() {
            @Override
            public AbstractHost getHost() {
                return manager.getHost();
            }

            @Override
            public void startRspTimer() {
                manager.startRspTimer();
            }
        };
    }

    public abstract void buildCommand();

    public abstract void onResponse(int cmdId, byte[] rsp, byte status, int type);

    protected void sendStage() {
        buildCommand();
    }

    protected Command prepareCommand(Command cmd) {
        // A relayed stage wraps each command in a DataPacket addressed with the partner info;
        // otherwise the command goes out as is.
        return needsRelay ? new DataPacket(manager.getPartnerInfo(), cmd) : cmd;
    }

    @Override
    protected void genRacePackets() {
        // The order matters: the core resets first, then the subclass builds its commands, then
        // the ids are read, so a needsRelay or expect value set inside buildCommand is the one the
        // core uses.
        super.genRacePackets();
        if (stageName != null) tag = stageName;
        sendStage();
        // When relayed, the core waits for the relay reply (expectRespId/expectRespType) and keeps
        // cmdId/cmdType as the inner reply; without relay, both pairs are cmdId/cmdType.
        mIsRelay = needsRelay;
        mRaceId = needsRelay ? expectRespId : cmdId;
        mRaceRespType = (byte) (needsRelay ? expectRespType : cmdType);
        mRelayRaceId = cmdId;
        mRelayRaceRespType = (byte) cmdType;
        // The core's TAG is set to the stage's tag.
        TAG = tag;
    }

    @Override
    protected void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int raceType) {
        // The core's handling runs before the subclass sees the reply.
        super.parsePayloadAndCheckCompeted(raceId, payload, status, raceType);
        onResponse(raceId, payload, status, raceType);
    }

    @Override
    public boolean isRespStatusSuccess() {
        // A stage that set finished counts as successful whatever its commands' state; otherwise
        // the core's isCompleted decides.
        return finished || isCompleted();
    }

    @Override
    public boolean cleanup() {
        // Reports whether stop took effect, read back through isStopped.
        stop();
        return isStopped();
    }

    @Override
    public String getLockerKey() {
        return "LorvevelANC";
    }

    /**
     * The stages' logger: debug and error lines through LorvevelLogger.
     */
    protected static class StageLog {
        private final LorvevelLogger log = LorvevelLogger.getInstance();

        public void debug(String tag, String message) {
            log.d(tag, message);
        }

        public void error(String tag, String message) {
            log.e(tag, message);
        }
    }
}
