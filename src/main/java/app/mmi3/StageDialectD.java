/*
 * Adapts stages that build their request in start() and read replies in handleResp to the
 * CommonStage core. Because start() is overridden as the build hook, the core's own start is
 * reached only through startStage. genRacePackets copies the nonzero ids and types the hook set
 * into the core. The reply path saves the status code in resultCode, calls handleResp, and writes
 * resultCode back when it differs from the reply's status.
 */
package app.mmi3;

import app.fota.util.HexUtil;
import app.link.DataPacket;
import app.listener2.MmiListenerManager;
import app.listener2.MmiManager;
import app.packet2.Command;

import com.lorvevel.libcommon.stage.CommonStage;
import com.lorvevel.liblogger.LorvevelLogger;

import java.util.Map;
import java.util.Queue;

/**
 * The names of the 1562 stages written in dialect D (start/handleResp), mapped onto the
 * CommonStage core as its top comment says. These stages build their request in start(), so here
 * start() is the build hook and the manager runs a stage through startStage(), the core's start.
 * resultCode is the status code. The dialect E and F bases extend this one.
 */
public class StageDialectD extends CommonStage {
    protected int respId;
    protected byte packetType;
    protected int relayRespId;
    protected byte relayPacketType;
    protected boolean relay;
    protected String name;
    protected Queue<Command> queue;
    protected Map<String, Command> pending;
    protected boolean succeeded;
    protected byte resultCode;
    protected boolean audioChannelActive;
    protected MmiListenerManager listener = MmiListenerManager.getInstance();
    protected LorvevelLogger logger;
    protected MmiManager manager;

    public StageDialectD(MmiManager manager) {
        super(manager);
        this.manager = manager;
        name = TAG;
        queue = mCmdPacketQueue;
        pending = mCmdPacketMap;
        logger = gLogger;
    }

    /**
     * Runs the stage: the build hooks, then its commands to the host.
     */
    public void startStage() {
        // super.start() is the only way to reach the core's start here, since this class's start()
        // is the empty build hook; the hooks are run from there.
        super.start();
    }

    @Override
    public void start() {
    }

    public void handleResp(int raceId, byte[] packet, byte status, int raceType) {
    }

    /**
     * A read of the given NV key (little-endian) of up to 100 bytes; the stage then expects its
     * 0x0A00 reply.
     */
    protected Command newCommand(byte[] nvKeyLE) {
        respId = 0x0A00;
        // As in dialect B, these reach the core only when newCommand is called from the start()
        // hook, which runs before the copy in genRacePackets.
        packetType = 0x5B;
        // The length is 100 as two little-endian bytes, 0x64 then 0x00, and the payload is the two
        // key bytes followed by these two, four bytes in all.
        byte[] length = HexUtil.shortToBytesLE((short) 100);
        return new Command((byte) 0x5A, respId, new byte[]{nvKeyLE[0], nvKeyLE[1], length[0], length[1]});
    }

    protected Command relayCommand(Command cmd) {
        // Addressed with the manager's partner, for stages whose command goes through the relay.
        return new DataPacket(manager.getPartner(), cmd);
    }

    @Override
    protected void genRacePackets() {
        super.genRacePackets();
        start();
        if (respId != 0) mRaceId = respId;
        if (packetType != 0) mRaceRespType = packetType;
        if (relayRespId != 0) mRelayRaceId = relayRespId;
        if (relayPacketType != 0) mRelayRaceRespType = relayPacketType;
        mIsRelay = relay;
        if (!name.equals(getClass().getSimpleName())) TAG = name;
    }

    @Override
    protected void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int raceType) {
        resultCode = mStatusCode;
        super.parsePayloadAndCheckCompeted(raceId, payload, status, raceType);
        handleResp(raceId, payload, status, raceType);
        // For example, a reply with status 0 after which handleResp sets resultCode to 4 ends with
        // mStatusCode 4.
        if (resultCode != status) mStatusCode = resultCode;
    }
}
