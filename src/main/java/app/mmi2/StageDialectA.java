/*
 * Lets a stage written with a build hook and a reply hook run on the CommonStage core. During
 * genRacePackets the core builds first, then sendRequest runs. Only after that are the nonzero ids
 * and response types the hook set copied into the core, so a value set inside the hook still takes
 * effect. On each reply the core parses first, then handleResponse runs, and the status the hook
 * leaves in errorCode is written back. Subclasses reach the core's queue and pending map through
 * sendQueue and pendingCommands.
 */
package app.mmi2;

import app.link.DataPacket;
import app.listener.MmiStageManager;
import app.packet2.Command;

import com.lorvevel.libcommon.stage.CommonStage;
import com.lorvevel.liblogger.LorvevelLogger;

import java.util.Map;
import java.util.Queue;

/**
 * The names of the 155x stages written in dialect A (sendRequest/handleResponse), mapped onto the
 * CommonStage core as its top comment says. maxRetry and relayMaxRetry hold response types (0x5B,
 * 0x5D), not retry counts; agentFirst is the manager's "agent is on the right". The dialect B
 * and C bases extend this one.
 */
public class StageDialectA extends CommonStage {
    protected int commandId;
    protected byte maxRetry;
    protected int relayCommandId;
    protected byte relayMaxRetry;
    protected boolean relay;
    protected String stageName;
    protected Queue<Command> sendQueue;
    protected Map<String, Command> pendingCommands;
    protected boolean done;
    protected byte errorCode;
    protected boolean hasPayload;
    protected boolean agentFirst;
    protected LorvevelLogger logger;
    protected MmiStageManager mmiManager;

    public StageDialectA(MmiStageManager manager) {
        super(manager);
        mmiManager = manager;
        stageName = TAG;
        // These refer to the core's own queue and map objects, so a command offered here is one
        // the core sends.
        sendQueue = mCmdPacketQueue;
        pendingCommands = mCmdPacketMap;
        logger = gLogger;
        agentFirst = manager.isAgentRight();
    }

    protected void sendRequest() {
    }

    protected void handleResponse(int raceId, byte[] packet, byte status, int raceType) {
    }

    protected Command wrapRelay(Command cmd) {
        // Wraps the command in a DataPacket addressed with the manager's partner info, for stages
        // whose command goes through the relay.
        return new DataPacket(mmiManager.getPartnerInfo(), cmd);
    }

    @Override
    protected void genRacePackets() {
        super.genRacePackets();
        sendRequest();
        // A zero field leaves the core's value untouched, so a stage sets only what it needs:
        // commandId 0x0A09 becomes mRaceId, while an unset relayCommandId keeps the core's relay
        // id.
        if (commandId != 0) mRaceId = commandId;
        if (maxRetry != 0) mRaceRespType = maxRetry;
        if (relayCommandId != 0) mRelayRaceId = relayCommandId;
        if (relayMaxRetry != 0) mRelayRaceRespType = relayMaxRetry;
        mIsRelay = relay;
        if (!stageName.equals(getClass().getSimpleName())) TAG = stageName;
    }

    @Override
    protected void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int raceType) {
        errorCode = mStatusCode;
        super.parsePayloadAndCheckCompeted(raceId, payload, status, raceType);
        handleResponse(raceId, payload, status, raceType);
        // Written back only when the hook's value differs from the reply's status: a reply with
        // status 0 and a hook that sets errorCode to 1 leave mStatusCode at 1.
        if (errorCode != status) mStatusCode = errorCode;
    }
}
