/*
 * Runs one PEQ command per stage on the CommonStage core. genRacePackets gets the subclass's
 * command through createRequest, which by default defers to buildPacket, and picks the reply type
 * from typeId or raceType. It sets the core's ids for a direct or a relayed send, then queues the
 * command and records it under the stage's tag. Replies pass through the core and then
 * handlePacket, which defaults to handleResponse, where status 0 marks the stage done. onPacket
 * keeps the error flag current for PeqManager's retry check.
 */
package app.peq.stage;

import app.link.DataPacket;
import app.packet2.Command;
import app.peq.data.ConnectionManager;

import com.lorvevel.libcommon.stage.CommonStage;
import com.lorvevel.liblogger.LorvevelLogger;

import peq.PeqFlowController;
import peq.PeqManager;

/**
 * Base of the PEQ stages: the CommonStage core with the names of the app/peq/stage files, in
 * their two styles (createRequest/handlePacket with raceType and done; buildPacket/handleResponse
 * with typeId and acked), run by PeqManager under its locker key "LorvevelPEQ". genRacePackets
 * copies cmdId and the reply type into the core, or for a relay stage wraps the command for the
 * partner and expects it back inside a 0x0D01/0x5D reply. PeqManager drives it as a PeqStage:
 * prepare starts it, onPacket hands it each packet while it waits, isReady tells of a reply that
 * did not complete it with a failed status (PeqManager then retries), isCompleted that it is done.
 */
public abstract class AbstractPeqStage extends CommonStage implements PeqStage {
    protected String tag;
    protected int cmdId;
    protected int raceType;
    protected int typeId;
    protected boolean done;
    protected boolean acked;
    protected boolean relay;
    protected PeqManager peq;
    protected PeqFlowController resultListener = PeqFlowController.getInstance();
    protected LorvevelLogger FotaLog;

    public AbstractPeqStage(PeqManager manager) {
        super(manager);
        peq = manager;
        tag = TAG;
        FotaLog = gLogger;
        // the load stages give up after their fourth short reply, so three resends are allowed
        mMaxRetry = 3;
    }

    protected Command createRequest() {
        return buildPacket();
    }

    protected Command buildPacket() {
        return null;
    }

    /**
     * A read (0x0A00) of the NV key, given little-endian, of up to 1000 bytes.
     */
    protected Command buildLoadCommand(byte[] nvKey) {
        // The read is built by the core; the reply is still matched by cmdId and by the type this
        // stage sets.
        return genReadNvKeyPacket(nvKey);
    }

    /**
     * The stage's command carrying the NV key (little-endian) and then the data.
     */
    protected Command buildCmd(byte[] nvKey, byte[] data) {
        byte[] payload = new byte[nvKey.length + data.length];
        System.arraycopy(nvKey, 0, payload, 0, nvKey.length);
        System.arraycopy(data, 0, payload, nvKey.length, data.length);
        // A 2-byte key and 3 data bytes give a 5-byte payload, key first; cmdId must be set before
        // the call, since it becomes the command id.
        return new Command((byte) 0x5A, cmdId, payload);
    }

    protected void handlePacket(int cmdId, byte[] packet, byte status, int raceType) {
        handleResponse(cmdId, packet, status, raceType);
    }

    protected void handleResponse(int cmdId, byte[] packet, byte status, int raceType) {
        // A nonzero status leaves done false, so the stage stays incomplete and onPacket flags the
        // error.
        if (status == 0) {
            done = true;
        }
    }

    @Override
    public String getLockerKey() {
        return "LorvevelPEQ";
    }

    @Override
    protected void genRacePackets() {
        super.genRacePackets();
        Command cmd = createRequest();
        // typeId wins when it is nonzero: typeId 0 with raceType 0x5B gives 0x5B. The int is
        // narrowed to a byte.
        byte type = (byte) (typeId != 0 ? typeId : raceType);
        mIsRelay = relay;
        // A relayed stage waits for the outer 0x0D01/0x5D reply and matches the inner reply by its
        // own id and type: cmdId 0x0A00 with type 0x5B gives mRelayRaceId 0x0A00 and
        // mRelayRaceRespType 0x5B.
        if (relay) {
            cmd = new DataPacket(ConnectionManager.getInstance().getPartner(), cmd);
            mRaceId = 0x0D01;
            mRaceRespType = 0x5D;
            mRelayRaceId = cmdId;
            mRelayRaceRespType = type;
        } else {
            mRaceId = cmdId;
            mRaceRespType = type;
        }
        // TAG is settled before the put below, so the map key is the stage's own tag.
        if (!tag.equals(getClass().getSimpleName())) TAG = tag;
        mCmdPacketQueue.offer(cmd);
        mCmdPacketMap.put(TAG, cmd);
    }

    @Override
    protected void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int raceType) {
        super.parsePayloadAndCheckCompeted(raceId, payload, status, raceType);
        // The core parses first, so the status code is already set when the subclass handler runs.
        handlePacket(raceId, payload, status, raceType);
    }

    @Override
    public void prepare() {
        start();
    }

    @Override
    public void onPacket(int cmdId, byte[] packet, int raceType) {
        boolean expected = isExpectedResp(cmdId, raceType, packet);
        if (expected) {
            handleResp(cmdId, packet, raceType);
        }
        // Recomputed on every packet: a packet that is not this stage's reply clears the flag, and
        // an expected reply sets it only when its status failed and the stage is still incomplete.
        mIsErrorOccurred = expected && !isRespStatusSuccess() && !isCompleted();
    }

    @Override
    public boolean isReady() {
        return isErrorOccurred();
    }

    @Override
    public boolean isCompleted() {
        // Either style's flag completes the stage.
        return done || acked;
    }
}
