/*
 * Reads up to 1000 bytes at PeqManager.audioPathNvKey and scans the path table for an entry of
 * type 0, storing that entry's id and the raw data on the manager. If the data is all zero or has
 * no such entry, it stores audioGroupNvKey as the id and a four-byte fallback record instead. The
 * stage finishes after any reply parsed without an exception.
 */
package app.peq.stage;

import app.fota.util.HexUtil;
import app.packet2.Command;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import peq.PeqManager;

public class ReadAudioPathStage extends AbstractPeqStage {

    public ReadAudioPathStage(PeqManager manager) {
        super(manager);
        tag = "PeqStageReadAudiPath";
        cmdId = 0x0A00;
        raceType = 0x5B;
    }

    @Override
    protected Command createRequest() {
        // The payload is the offset and then the length, each as two little-endian bytes; 1000 is
        // 0x03E8 and goes out as {0xE8, 0x03}.
        Command command = new Command((byte) 90, cmdId);

        int audioPath_len = 1000;
        short audioPath_offset = (short) PeqManager.audioPathNvKey;

        byte[] offsetBytes = HexUtil.shortToBytesLE(audioPath_offset);
        byte[] lenBytes = HexUtil.shortToBytesLE((short) audioPath_len);

        byte[] command_data = new byte[]{
                offsetBytes[0], offsetBytes[1],
                lenBytes[0], lenBytes[1]
        };

        command.setPayload(command_data);

        return command;
    }

    @Override
    protected void handlePacket(int cmdId, byte[] packet, byte status, int raceType) {
        FotaLog.d(tag, "rx packet: " + HexUtil.toHexString(packet));
        try {
            // The length sits in bytes 6–7, with byte 7 high, and the data starts at byte 8. A
            // length past the end of the reply throws, is logged, and leaves the stage pending.
            int dataLen = HexUtil.bytesToUnsignedShort(packet[7], packet[6]);
            byte[] data = new byte[dataLen];
            System.arraycopy(packet, 8, data, 0, dataLen);

            // check if all data bytes are 0
            boolean allZero = true;
            for (int i = 0; i < dataLen; i++) {
                if (data[i] != (byte) 0x0) {
                    allZero = false;
                    break;
                }
            }

            // get audio path data
            boolean a2dpFound = false;
            if (!allZero) {
                // The first two data bytes give the entry count, little-endian.
                int pathCount = HexUtil.bytesToUnsignedShort(data[1], data[0]);

                for (int i = 0; i < pathCount; i++) {
                    // Entries are read with a stride of 4: for entry 1, the type comes from bytes
                    // 6–7 and the id from bytes 8–9.
                    int pathBase = i * 4;
                    int pathType = HexUtil.bytesToUnsignedShort(data[pathBase + 3], data[pathBase + 2]);
                    if (pathType == 0x0) {
                        byte[] pathId = new byte[2];
                        pathId[0] = data[pathBase + 4];
                        pathId[1] = data[pathBase + 5];

                        peq.setAudioPathId(pathId);
                        // The whole data block is stored, not only the matching entry.
                        peq.setAudioPathData(data);
                        a2dpFound = true;
                        break;
                    }
                }
            }

            // no a2dp data, use next cmd id
            if (allZero || !a2dpFound) {
                FotaLog.d(tag, "no A2DP audio path, use NVKEY_AUDIO_GROUP_BASE");

                // Empty writes add nothing, so the record is two zero bytes followed by
                // audioGroupNvKey in little-endian order.
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] id2 = HexUtil.shortToBytesLE((short) PeqManager.audioGroupNvKey);
                try {
                    bos.write(new byte[]{});
                    bos.write(new byte[]{0x00, 0x00});
                    bos.write(id2);
                } catch (IOException e) {
                    FotaLog.e(e);
                }

                peq.setAudioPathId(id2);
                peq.setAudioPathData(bos.toByteArray());
            }

            done = true;
        } catch (Exception e) {
            FotaLog.e(e);
        }
    }
}
