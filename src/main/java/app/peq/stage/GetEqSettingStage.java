/*
 * createRequest names the key held in ConnectionManager's audioPathId. handlePacket first checks
 * the reply's declared length and only then copies the records back into ConnectionManager, where
 * the save stages read them with getRecords.
 */
package app.peq.stage;

import app.fota.util.HexUtil;
import app.packet2.Command;
import app.peq.data.ConnectionManager;
import peq.PeqManager;

/**
 * Reads the EQ records from the NV key of the A2DP audio path that ReadAudioPathStage found; the
 * reply carries their length (LE16) and then the records.
 */
public class GetEqSettingStage extends AbstractPeqStage {

    public GetEqSettingStage(PeqManager manager) {
        super(manager);
        tag = "PeqStageGetEqSetting";
        cmdId = 0x0A00;
        raceType = 0x5B;
    }

    @Override
    protected Command createRequest() {
        return buildLoadCommand(ConnectionManager.getInstance().audioPathId);
    }

    @Override
    protected void handlePacket(int cmdId, byte[] packet, byte status, int raceType) {
        FotaLog.d(tag, "rx packet: " + HexUtil.toHexString(packet));
        // A failed read is shorter than the record length in bytes 6 and 7: it holds no records.
        if (packet.length < 8 || packet.length < 8 + HexUtil.bytesToUnsignedShort(packet[7], packet[6])) {
            FotaLog.d(tag, "read failed, status: " + status);
            return;
        }
        // The length is little-endian with its low byte at index 6: bytes 0x10 0x00 give 16, so
        // the records are packet[8..23] and the packet must hold at least 24 bytes.
        int dataLen = HexUtil.bytesToUnsignedShort(packet[7], packet[6]);
        byte[] records = new byte[dataLen];
        System.arraycopy(packet, 8, records, 0, dataLen);
        ConnectionManager.getInstance().setRecords(records);
        // done is set only here, so a short reply leaves it as it was.
        done = true;
    }
}
