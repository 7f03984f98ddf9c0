/*
 * One class serves every reclaim of a save. The kind picks the content, only that content's length
 * is sent, and the reply's status decides done.
 */
package app.peq.stage;

import app.fota.util.HexUtil;
import app.packet2.Command;
import app.peq.data.ConnectionManager;
import peq.PeqManager;

/**
 * Reclaims NV space (0x0A03, the size as LE16) for what a save writes next, as the other stacks'
 * reclaim stages do before a full-key write; its kind names which content that is.
 */
public class PeqRelayBase extends AbstractPeqStage {

    public enum RelayKind {
        SavePeqPath, SaveCoef, SaveAudioPath, SaveUiData, SaveUiExtData
    }

    private final RelayKind kind;

    public PeqRelayBase(PeqManager manager, RelayKind kind) {
        super(manager);
        this.kind = kind;
        // The tag carries the kind's name, for example PeqStageReclaimSaveCoef, so each reclaim
        // logs under its own tag.
        tag = "PeqStageReclaim" + kind;
        cmdId = 0x0A03;
        raceType = 0x5B;
    }

    @Override
    protected Command createRequest() {
        ConnectionManager data = ConnectionManager.getInstance();
        byte[] content;
        switch (kind) {
            case SavePeqPath:
                content = data.getRecords();
                break;
            case SaveCoef:
                content = PeqCodes.coefPayload();
                break;
            case SaveAudioPath:
                content = data.audioPathData;
                break;
            case SaveUiData:
                content = PeqCodes.uiDataPayload();
                break;
            // Only SaveUiExtData reaches the default, since the enum has five kinds and the other
            // four have cases.
            default:
                content = PeqCodes.uiExtDataPayload();
                break;
        }
        // The content must be set before the request is built. Its length, cast to short, goes as
        // LE16, so 300 bytes give {0x2C, 0x01}. A SavePeqPath reclaim needs the records that
        // GetEqSettingStage stored.
        return new Command((byte) 0x5A, cmdId, HexUtil.shortToBytesLE((short) content.length));
    }

    @Override
    protected void handlePacket(int cmdId, byte[] packet, byte status, int raceType) {
        // a zero status is success, as in the other replies and the FOTA stack's reclaim
        done = status == 0;
    }
}
