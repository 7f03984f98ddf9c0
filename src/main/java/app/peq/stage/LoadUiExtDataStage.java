/*
 * Loads an extended UI record for nvKey and decodes five little-endian fields into PeqUiExtData.
 * It reports the record to the listener if notifyOnResult is set, and always applies it through
 * peq.applyUiExtData. Only a reply of exactly 26 bytes is decoded. Longer replies are ignored, and
 * the fourth short reply ends the stage with a null result.
 */
package app.peq.stage;

import app.fota.util.HexUtil;
import peqdata.PeqUiExtData;
import app.packet2.Command;
import java.util.Arrays;
import peq.PeqManager;

public class LoadUiExtDataStage extends AbstractPeqStage {
    int retryCount = 0;
    /**
     * When false, every listener call is suppressed, including the null report on giving up, but
     * the data is still applied.
     */
    private boolean notifyOnResult = true;
    private byte[] nvKey;

    public LoadUiExtDataStage(PeqManager manager, byte[] nvKey) {
        super(manager);
        tag = "PeqStageLoadUiExtData";
        this.nvKey = nvKey;
        cmdId = 0x0A00;
        raceType = 0x5B;
    }

    public LoadUiExtDataStage(PeqManager manager, byte[] nvKey, boolean notifyOnResult) {
        super(manager);
        tag = "PeqStageLoadUiExtData";
        this.nvKey = nvKey;
        this.notifyOnResult = notifyOnResult;
        cmdId = 0x0A00;
        raceType = 0x5B;
    }

    @Override
    protected Command createRequest() {
        return buildLoadCommand(nvKey);
    }

    @Override
    protected void handlePacket(int cmdId, byte[] packet, byte status, int raceType) {
        try {
            FotaLog.d(tag, "rx packet: " + HexUtil.toHexString(packet));
            // A longer reply is dropped without counting a retry, so the stage stays pending.
            if (packet.length > 26) {
                FotaLog.d(tag, "packet length > 26");
                return;
            } else if (packet.length < 26) {
                FotaLog.d(tag, "packet length < 26");
                // The first three short replies wait for another reply; the fourth gives up.
                retryCount++;
                FotaLog.d(tag, "mRetryCount = " + retryCount);
                if (retryCount > 3) {
                    FotaLog.d(tag, "mRetryCount > 3, skip");
                    if (notifyOnResult) {
                        resultListener.onUiExtDataLoaded(null);
                    }
                    done = true;
                }
                return;
            }

            PeqUiExtData uiExtData = new PeqUiExtData();

            // Layout: bytes 8–11 hold the category id, 12–15 the index, 16–19 the sample rate,
            // 20–21 the band count and 22–25 the left gain.
            byte[] first4Bytes = Arrays.copyOfRange(packet, 8, 12);
            byte[] second4Bytes = Arrays.copyOfRange(packet, 12, 16);
            byte[] third4Bytes = Arrays.copyOfRange(packet, 16, 20);
            byte[] fourth2Bytes = Arrays.copyOfRange(packet, 20, 22);
            byte[] fifth4Bytes = Arrays.copyOfRange(packet, 22, 26);

            int categoryId = HexUtil.bytesToIntLE(first4Bytes);
            int index = HexUtil.bytesToIntLE(second4Bytes);
            int sampleRate = HexUtil.bytesToIntLE(third4Bytes);

            // Byte 21 is the high byte.
            short bandCount = HexUtil.bytesToShort(fourth2Bytes[1], fourth2Bytes[0]);

            // The gain arrives in hundredths and is divided as a float: a raw 350 gives 3.5 and a
            // raw -250 gives -2.5.
            float leftGain = HexUtil.bytesToIntLE(fifth4Bytes);
            leftGain = leftGain / 100;
            uiExtData.setValue1(categoryId);
            uiExtData.setValue2(index);
            uiExtData.setValue3(sampleRate);
            uiExtData.setValue4(bandCount);
            uiExtData.setValue5(leftGain);

            if (notifyOnResult) {
                resultListener.onUiExtDataLoaded(uiExtData);
            }

            peq.applyUiExtData(uiExtData);
            done = true;
        } catch (Exception e) {
            FotaLog.e(e);
        }
    }
}
