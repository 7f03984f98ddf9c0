/*
 * Adds a third layer of hooks over dialects A and B, for stages written with send and onResponse.
 * send runs after both sendRequest and queueCommand, but only the response types are copied again
 * here. Dialect A copies commandId before send runs, so a command id has to hold its value
 * beforehand, as a constructor assignment does. onResponse runs after handleResponse, and
 * queueIndex is written back last.
 */
package app.mmi2;

import app.listener.MmiStageManager;

import com.lorvevel.liblogger.LorvevelLogger;

/**
 * The names of the 155x stages written in dialect C (send/onResponse, and dialect A's commandId,
 * sendQueue and pendingCommands, dialect B's toRelay), mapped onto the CommonStage core as its top
 * comment says. queueIndex is the status code.
 */
public class StageDialectC extends StageDialectB {
    protected String name;
    protected byte expectedRespCode;
    protected byte relayRespCode;
    protected boolean running;
    protected byte queueIndex;
    protected boolean agentChannel;
    protected LorvevelLogger FotaLog;
    protected MmiStageManager manager;
    protected MmiStageManager host;

    public StageDialectC(MmiStageManager manager) {
        super(manager);
        this.manager = manager;
        host = manager;
        name = TAG;
        FotaLog = gLogger;
    }

    protected void send() {
    }

    protected void onResponse(int raceId, byte[] packet, byte status, int raceType) {
    }

    @Override
    protected void genRacePackets() {
        super.genRacePackets();
        send();
        if (expectedRespCode != 0) mRaceRespType = expectedRespCode;
        if (relayRespCode != 0) mRelayRaceRespType = relayRespCode;
        // This runs after the base layers, so a name set in the constructor, as StageSetLeParam
        // does, becomes the final TAG whenever it differs from the class's simple name.
        if (!name.equals(getClass().getSimpleName())) TAG = name;
    }

    @Override
    protected void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int raceType) {
        queueIndex = mStatusCode;
        super.parsePayloadAndCheckCompeted(raceId, payload, status, raceType);
        onResponse(raceId, payload, status, raceType);
        if (queueIndex != status) mStatusCode = queueIndex;
    }
}
