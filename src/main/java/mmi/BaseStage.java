/*
 * Adapts CommonStage to subclasses that override sendStage and onResponse: sendStage sets ids and
 * the relay flag, which genRacePackets then copies into the core's fields, and replies pass
 * through the core parser, then onResponse, which may change the status code through state.
 */
package mmi;

import app.link.DataPacket;
import app.mmi.listener.MmiManager;
import app.packet2.Command;

import com.lorvevel.libcommon.stage.CommonStage;
import com.lorvevel.liblogger.LorvevelLogger;

import java.util.Map;
import java.util.Queue;

/**
 * The names of the 158x stages (app/mmi: sendStage/onResponse), mapped onto the CommonStage core
 * as its top comment says; app.mmi.MmiStage is their base. baseCmdId and baseRspId are the
 * relayed command's id and response type, state is the status code, host the manager. shareMode
 * is "the agent is on the right" as the manager was last told; a stage takes it when it is made.
 */
public class BaseStage extends CommonStage {
    public static boolean shareMode;

    protected String name;
    protected int cmdId;
    protected byte rspId;
    protected int baseCmdId;
    protected byte baseRspId;
    protected boolean relay;
    protected Queue<Command> queue;
    protected Map<String, Command> commands;
    protected LorvevelLogger log;
    protected boolean done;
    protected byte state;
    protected boolean agentTakesEven;
    protected MmiManager host;

    /**
     * queue and commands alias the core's collections; agentTakesEven keeps shareMode as it was
     * when the stage was made, so later changes to shareMode do not reach it.
     */
    public BaseStage(MmiManager manager) {
        super(manager);
        host = manager;
        name = TAG;
        queue = mCmdPacketQueue;
        commands = mCmdPacketMap;
        log = gLogger;
        agentTakesEven = shareMode;
    }

    protected void sendStage() {
    }

    protected void onResponse(int raceId, byte[] packet, byte status, int raceType) {
    }

    protected Command toRelayCommand(Command cmd) {
        return new DataPacket(host.getPartnerInfo(), cmd);
    }

    @Override
    protected void genRacePackets() {
        super.genRacePackets();
        sendStage();
        // A zero keeps the core's value, so a subclass sets only what it needs; mIsRelay is always
        // overwritten.
        if (cmdId != 0) mRaceId = cmdId;
        if (rspId != 0) mRaceRespType = rspId;
        if (baseCmdId != 0) mRelayRaceId = baseCmdId;
        if (baseRspId != 0) mRelayRaceRespType = baseRspId;
        mIsRelay = relay;
        if (!name.equals(getClass().getSimpleName())) TAG = name;
    }

    @Override
    protected void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int raceType) {
        // state holds the status from before the core parse; afterwards, whenever state differs
        // from the reply's status, mStatusCode is set to state.
        state = mStatusCode;
        super.parsePayloadAndCheckCompeted(raceId, payload, status, raceType);
        onResponse(raceId, payload, status, raceType);
        if (state != status) mStatusCode = state;
    }
}
