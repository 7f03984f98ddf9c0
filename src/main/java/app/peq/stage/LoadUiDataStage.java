/*
 * Loads UI band data for nvKey, parses the reply from byte 8 onward as a PeqBandList and hands it
 * to the result listener. After four short replies it reports null instead.
 */
package app.peq.stage;

import app.fota.util.HexUtil;
import peqdata.PeqBandList;
import app.packet2.Command;
import peq.PeqManager;

public class LoadUiDataStage extends AbstractPeqStage {

    int retryCount = 0;
    private byte[] nvKey;

    public LoadUiDataStage(PeqManager manager, byte[] nvKey) {
        super(manager);
        tag = "PeqStageLoadUiData";
        this.nvKey = nvKey;
        cmdId = 0x0A00;
        raceType = 0x5B;
    }


    @Override
    protected Command createRequest() {
        return buildLoadCommand(nvKey);
    }

    @Override
    protected void handlePacket(int cmdId, byte[] packet, byte status, int raceType) {
        FotaLog.d(tag, "rx packet: " + HexUtil.toHexString(packet));
        try {
            // Short replies leave the stage pending for the first three; the fourth reports null
            // and finishes.
            if (packet.length < 21) {
                FotaLog.d(tag, "packet.length < 21");
                retryCount++;
                FotaLog.d(tag, "mRetryCount = " + retryCount);
                if (retryCount > 3) {
                    FotaLog.d(tag, "mRetryCount > 3, skip");
                    resultListener.onUiDataLoaded(null);
                    done = true;
                }
                return;
            }

            // All bytes from offset 8 are UI data, so a 29-byte reply yields 21 bytes.
            int uiDataLen = packet.length - 8;
            byte[] uiData_in = new byte[uiDataLen];
            System.arraycopy(packet, 8, uiData_in, 0, uiDataLen);
            PeqBandList uidata = new PeqBandList(uiData_in);
            FotaLog.d(tag, uidata.toLogString());
            resultListener.onUiDataLoaded(uidata);
            done = true;
        } catch (Exception e) {
            FotaLog.e(e);
        }
    }
}
