/*
 * Reads up to 1000 bytes at offset 0xEFA0 and stores them as the backup subset on the manager. If
 * the bytes are all zero, it stores the current coefficient payload instead. It then sets done and
 * notifies the listener.
 */
package app.peq.stage;

import app.fota.util.HexUtil;
import app.packet2.Command;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import peq.PeqManager;

/**
 * this stage is used for read and update back up peq subset
 *
 */
public class ReadBackupSubsetStage extends AbstractPeqStage {

    public ReadBackupSubsetStage(PeqManager manager) {
        super(manager);
        tag = "PeqStageReadBackupSubsetContent";
        cmdId = 0x0A00;
        raceType = 0x5B;
    }

    @Override
    protected Command createRequest() {
        Command command = new Command((byte) 90, cmdId);

        int backupPath_len = 1000;
        // 0xEFA0 overflows a positive short, but the cast keeps the bits, so the payload bytes are
        // still 0xA0, 0xEF.
        short backupPath_offset = (short) 0xEFA0;

        byte[] offsetBytes = HexUtil.shortToBytesLE(backupPath_offset);
        byte[] lengthBytes = HexUtil.shortToBytesLE((short) backupPath_len);

        byte[] command_data = new byte[]{
                offsetBytes[0], offsetBytes[1],
                lengthBytes[0], lengthBytes[1]
        };

        command.setPayload(command_data);

        return command;
    }

    @Override
    protected void handlePacket(int cmdId, byte[] packet, byte status, int raceType) {
        FotaLog.d(tag, "rx packet: " + HexUtil.toHexString(packet));
        try {
            // Same reply layout as the audio path read: the length is in bytes 6–7, with byte 7
            // high, and the data starts at byte 8.
            int dataLen = HexUtil.bytesToUnsignedShort(packet[7], packet[6]);
            byte[] data = new byte[dataLen];
            System.arraycopy(packet, 8, data, 0, dataLen);

            // check if all data bytes are 0
            boolean allZero = true;
            // A zero-length reply counts as all zero and takes the fallback.
            for (int i = 0; i < dataLen; i++) {
                if (data[i] != (byte) 0x0) {
                    allZero = false;
                    break;
                }
            }

            if (allZero) {
                FotaLog.d(tag, "no default peq subset");
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                try {
                    bos.write(new byte[]{});
                    bos.write(new byte[]{});
                    // The empty writes add nothing, so the stored subset is exactly the
                    // coefficient payload, or empty if writing it throws.
                    bos.write(peq.buildCoefPayload());
                } catch (IOException e) {
                    e.printStackTrace();
                }

                peq.setBackupSubset(bos.toByteArray());
            } else {
                peq.setBackupSubset(data);
            }
            // An exception before this point leaves the stage pending and the listener is not
            // called.
            done = true;
            resultListener.onBackupSubsetLoaded();
        } catch (Exception e) {
            FotaLog.e(e);
        }
    }
}
