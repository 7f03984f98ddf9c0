/*
 * Adapts a flat stage tree to the CommonStage core: sendRequest builds the request and
 * handleResponse reads replies. Because these stages have no relay form, only the command id and
 * response type are copied into the core after the hook. The stage's tag replaces TAG when it
 * differs from the class's simple name. On a reply the status code is saved in lastStatus, the
 * hook runs, and lastStatus is written back when it differs. isFinished gives the manager the
 * core's completion state.
 */
package app.mmi5;

import app.mmi4.MmiListenerMgr;
import app.mmi4.MmiManager;
import app.packet2.Command;

import com.lorvevel.libcommon.stage.CommonStage;
import com.lorvevel.liblogger.LorvevelLogger;

import java.util.Map;
import java.util.Queue;

/**
 * Base of the AB1568 stages (app/mmi5 and the stage package): the CommonStage core with the names
 * of their dialect (sendRequest/handleResponse), mapped onto it as its top comment says, run by
 * app.mmi4.MmiManager under the locker key that manager cancels. lastStatus is the status code;
 * waitingResp is set by some stages but decides nothing (the core's status code does). These
 * stages have no relay form. Gets are 0x2C83 and sets 0x2C84, each with its module (LE) first; the
 * device notifies with 0x2C82 under the same modules (1 auto power off, 2 in-ear detection,
 * 3 touch, 5 sidetone on/off, 6 sidetone level, 8 advanced passthrough).
 */
public abstract class SetPriorityTask extends CommonStage implements MmiStage {
    protected String tag;
    protected int commandType;
    protected byte cmdFlag;
    protected Queue<Command> commandQueue;
    protected Map<String, Command> commandMap;
    protected boolean waitingResp;
    protected byte lastStatus;
    protected MmiListenerMgr listenerMgr = MmiListenerMgr.getInstance();
    protected LorvevelLogger logger;

    public SetPriorityTask(MmiManager manager) {
        super(manager);
        tag = TAG;
        commandQueue = mCmdPacketQueue;
        commandMap = mCmdPacketMap;
        logger = gLogger;
    }

    protected void sendRequest() {
    }

    protected void handleResponse(int raceId, byte[] packet, byte status, int raceType) {
    }

    @Override
    public String getLockerKey() {
        // One fixed key, shared by every stage of this tree.
        return "LorvevelMMI1568";
    }

    @Override
    public boolean isFinished() {
        // Completion comes from the core's own state; waitingResp plays no part in it.
        return isCompleted();
    }

    @Override
    protected void genRacePackets() {
        super.genRacePackets();
        sendRequest();
        if (commandType != 0) mRaceId = commandType;
        if (cmdFlag != 0) mRaceRespType = cmdFlag;
        if (!tag.equals(getClass().getSimpleName())) TAG = tag;
    }

    @Override
    protected void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int raceType) {
        lastStatus = mStatusCode;
        super.parsePayloadAndCheckCompeted(raceId, payload, status, raceType);
        handleResponse(raceId, payload, status, raceType);
        // A hook that sets lastStatus to 1 after a reply with status 0 leaves mStatusCode at 1.
        if (lastStatus != status) mStatusCode = lastStatus;
    }
}
