/*
 * Adds a second build hook and status field on top of dialect A, for stages written with
 * queueCommand. This genRacePackets runs after dialect A's whole sequence, so queueCommand sees
 * any values sendRequest set. The nonzero values copied here win over dialect A's, and they
 * include extraParam as the core's retry limit. On a reply, the status code is saved into status
 * before dialect A's handling and written back after it when it differs.
 */
package app.mmi2;

import app.fota.util.HexUtil;
import app.link.DataPacket;
import app.listener.ListenerManager;
import app.listener.MmiStageManager;
import app.packet2.Command;

import java.util.Map;
import java.util.Queue;

/**
 * The names of the 155x stages written in dialect B (queueCommand, and dialect A's
 * handleResponse), mapped onto the CommonStage core as its top comment says. extraParam, where
 * set, is the retry limit; swapSides, like dialect A's agentFirst, is "agent is on the right".
 */
public class StageDialectB extends StageDialectA {
    protected String tag;
    protected int cmdType;
    protected byte packetFlag;
    protected int relayCmdType;
    protected byte relayPacketFlag;
    protected boolean awaitsReply;
    protected int extraParam;
    protected Queue<Command> commandQueue;
    protected Map<String, Command> shakePackets;
    protected boolean success;
    protected byte status;
    protected boolean swapSides;
    protected ListenerManager listenerManager = ListenerManager.getInstance();
    protected MmiStageManager connectionHelper;

    public StageDialectB(MmiStageManager manager) {
        super(manager);
        connectionHelper = manager;
        tag = TAG;
        commandQueue = mCmdPacketQueue;
        shakePackets = mCmdPacketMap;
        swapSides = manager.isAgentRight();
    }

    protected void queueCommand() {
    }

    protected Command toRelay(Command cmd) {
        return new DataPacket(mmiManager.getPartnerInfo(), cmd);
    }

    /**
     * A read of the given NV key (little-endian) of up to 100 bytes; the stage then expects its
     * 0x0A00 reply.
     */
    protected Command buildCommand(byte[] nvKeyLE) {
        // When queueCommand calls this, setting the id and reply type here means the copy just
        // after the hook passes them to the core.
        cmdType = 0x0A00;
        packetFlag = 0x5B;
        // 100 as little-endian bytes is 0x64 0x00, so key bytes 0x34 0x12 give the payload 34 12
        // 64 00; only the first two key bytes are read.
        byte[] length = HexUtil.shortToBytesLE((short) 100);
        return new Command((byte) 0x5A, cmdType, new byte[]{nvKeyLE[0], nvKeyLE[1], length[0], length[1]});
    }

    @Override
    protected void genRacePackets() {
        super.genRacePackets();
        queueCommand();
        if (cmdType != 0) mRaceId = cmdType;
        if (packetFlag != 0) mRaceRespType = packetFlag;
        if (relayCmdType != 0) mRelayRaceId = relayCmdType;
        if (relayPacketFlag != 0) mRelayRaceRespType = relayPacketFlag;
        // Zero keeps the core's own retry limit; a stage that sets extraParam to 3 lets the core
        // retry three times.
        if (extraParam != 0) mMaxRetry = extraParam;
        mIsRelay = relay;
        if (!tag.equals(getClass().getSimpleName())) TAG = tag;
    }

    @Override
    protected void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int raceType) {
        this.status = mStatusCode;
        super.parsePayloadAndCheckCompeted(raceId, payload, status, raceType);
        // Dialect A has already written back errorCode, so a value set in either field can become
        // the status code, and this one is applied last.
        if (this.status != status) mStatusCode = this.status;
    }
}
