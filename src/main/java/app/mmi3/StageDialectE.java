/*
 * Adds buildRequest and onResponse as a second pair of hooks after dialect D's. This
 * genRacePackets runs once dialect D has built and copied its values. It then refreshes
 * oddSlotsFirst from the manager, calls buildRequest and copies the nonzero ids and types that
 * hook set, overriding dialect D's. On a reply, dialect D's handling and handleResp run first,
 * then onResponse, and status is written back last.
 */
package app.mmi3;

import app.link.DataPacket;
import app.listener2.MmiManager;
import app.packet2.Command;

import java.util.Map;

/**
 * The names of the 1562 stages written in dialect E (buildRequest/onResponse, and dialect D's
 * name and queue), mapped onto the CommonStage core as its top comment says; onResponse is also
 * dialect F's reply hook. status is the status code; oddSlotsFirst is the manager's "agent is on
 * the right" when the request is built. autoRetry marks a stage that the core retries, as it
 * retries every stage.
 */
public class StageDialectE extends StageDialectD {
    protected int cmdId;
    protected byte groupId;
    protected int relayCmdId;
    protected byte relayGroupId;
    protected Map<String, Command> requests;
    protected boolean success;
    protected byte status;
    protected boolean autoRetry;
    protected boolean oddSlotsFirst;

    public StageDialectE(MmiManager manager) {
        super(manager);
        requests = mCmdPacketMap;
    }

    protected void buildRequest() {
    }

    protected void onResponse(int raceId, byte[] packet, byte status, int raceType) {
    }

    protected Command toRelayCommand(Command cmd) {
        return new DataPacket(manager.getPartner(), cmd);
    }

    @Override
    protected void genRacePackets() {
        super.genRacePackets();
        // Read before buildRequest, so the hook sees the manager's current side for this build
        // rather than a value kept from an earlier one.
        oddSlotsFirst = manager.isAgentRight();
        buildRequest();
        if (cmdId != 0) mRaceId = cmdId;
        if (groupId != 0) mRaceRespType = groupId;
        if (relayCmdId != 0) mRelayRaceId = relayCmdId;
        if (relayGroupId != 0) mRelayRaceRespType = relayGroupId;
        mIsRelay = relay;
    }

    @Override
    protected void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int raceType) {
        this.status = mStatusCode;
        super.parsePayloadAndCheckCompeted(raceId, payload, status, raceType);
        onResponse(raceId, payload, status, raceType);
        // If the reply's status is 0 and onResponse sets status to 2, mStatusCode ends as 2.
        if (this.status != status) mStatusCode = this.status;
    }
}
