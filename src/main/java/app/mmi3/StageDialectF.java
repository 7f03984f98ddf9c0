/*
 * Adds sendRequest as a third build hook after dialects D and E, and lets it set the retry limit.
 * sendRequest runs last, after start() and buildRequest, so the ids, types and limit it sets
 * override theirs. It has no reply hook of its own: replies reach dialect E's onResponse, and
 * result is written back after all the lower layers.
 */
package app.mmi3;

import app.link.DataPacket;
import app.listener2.MmiManager;
import app.packet2.Command;

import java.util.Map;

/**
 * The names of the 1562 stages written in dialect F (sendRequest, and dialect E's onResponse),
 * mapped onto the CommonStage core as its top comment says. result is the status code; timeoutMs,
 * where set, is the retry limit (the NV writes pass 3); isRoleSwitched is the manager's "agent is
 * on the right" when the request is built. needsAck marks the NV stages, whose commands await a
 * reply as every command does.
 */
public class StageDialectF extends StageDialectE {
    /**
     * Static, so a single value is shared by every stage of this tree; each build overwrites it
     * with the manager's current answer.
     */
    protected static boolean isRoleSwitched;
    protected String stageName;
    protected int commandId;
    protected byte responseType;
    protected int innerCommandId;
    protected byte innerResponseType;
    protected Map<String, Command> commands;
    protected boolean done;
    protected byte result;
    protected boolean needsAck;
    protected int timeoutMs;

    public StageDialectF(MmiManager manager) {
        super(manager);
        stageName = TAG;
        commands = mCmdPacketMap;
    }

    protected void sendRequest() {
    }

    protected Command toRelay(Command cmd) {
        return new DataPacket(manager.getPartner(), cmd);
    }

    @Override
    protected void genRacePackets() {
        super.genRacePackets();
        isRoleSwitched = manager.isAgentRight();
        sendRequest();
        if (commandId != 0) mRaceId = commandId;
        if (responseType != 0) mRaceRespType = responseType;
        if (innerCommandId != 0) mRelayRaceId = innerCommandId;
        if (innerResponseType != 0) mRelayRaceRespType = innerResponseType;
        // A stage that sets 3 here lets the core retry three times; zero keeps the core's own
        // limit.
        if (timeoutMs != 0) mMaxRetry = timeoutMs;
        mIsRelay = relay;
        if (!stageName.equals(getClass().getSimpleName())) TAG = stageName;
    }

    @Override
    protected void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int raceType) {
        result = mStatusCode;
        super.parsePayloadAndCheckCompeted(raceId, payload, status, raceType);
        // Checked after dialects E and D have written back status and resultCode, so a value set
        // in result stays whenever it differs from the reply's status.
        if (result != status) mStatusCode = result;
    }
}
